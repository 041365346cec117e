/*
 * Declares a pair of success and failure callbacks for permission outcomes.
 */
package com.privetro.jy_permissiontools;

public interface JY_PermissionListener {
    void onSuccess();
    void onFail();
}
