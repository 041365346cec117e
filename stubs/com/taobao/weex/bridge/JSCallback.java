// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package com.taobao.weex.bridge;

/** A JS function handed to a native method: invoke answers once, invokeAndKeepAlive keeps it for more answers. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
