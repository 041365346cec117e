// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.uniapp.common;

/** A module that the host destroys with its page. */
public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
