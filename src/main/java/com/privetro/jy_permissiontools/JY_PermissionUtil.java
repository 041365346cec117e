package com.privetro.jy_permissiontools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class JY_PermissionUtil {
    /** Whether this app may now draw over other apps; below API 23 that is granted at install. */
    public static boolean hasPermissionOnActivityResult(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
