// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A module that JS calls; the host sets both fields to the page's instance. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
