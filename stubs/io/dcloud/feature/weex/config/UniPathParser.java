// Stand-in for the uni-app SDK, which no registry serves: only the members that the plug-ins and their host call.
package io.dcloud.feature.weex.config;

import java.io.File;

/** Turns a page's file path into a path on the file system. */
public class UniPathParser {
    public static String getAndroidPath(String path) {
        return new File(path).getAbsolutePath();
    }
}
