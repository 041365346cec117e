// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/** The same callback under its uni-app name, so that one callback object serves both types. */
public interface UniJSCallback extends JSCallback {
}
