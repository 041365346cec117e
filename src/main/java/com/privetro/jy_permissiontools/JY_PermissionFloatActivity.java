/*
 * Trampoline activity that, on creation, sends the user to the system overlay-permission settings
 * screen for this app. When the user comes back, it checks the permission again through
 * JY_PermissionUtil and reports the result through the static callback that
 * JY_PermissionToolsModule stored before starting it. That callback must already be set before
 * launch, since this activity only reads it.
 */
package com.privetro.jy_permissiontools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

public class JY_PermissionFloatActivity extends Activity {

    /**
     * Arbitrary request code; all that matters is that it matches the case in onActivityResult.
     */
    private static final int REQUEST_CODE_FLOAT_WINDOW = 756232212;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
        );
        startActivityForResult(intent, REQUEST_CODE_FLOAT_WINDOW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("JY", requestCode+"");
        switch (requestCode) {
            case REQUEST_CODE_FLOAT_WINDOW:
                // resultCode is ignored and the permission is queried again instead; both outcomes
                // report errorCode "0" and differ only in data "1" or "0".
                if (JY_PermissionUtil.hasPermissionOnActivityResult(this)) {
                    Log.d("JY", "成功");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "0");
                    resultJson.put("msg", "已获取悬浮窗权限");
                    resultJson.put("data", "1");
                    JY_PermissionToolsModule.kFloatWindowCallBack.invoke(resultJson);
                } else {
                    Log.d("JY", "失败");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "0");
                    resultJson.put("msg", "未获取悬浮窗权限");
                    resultJson.put("data", "0");
                    JY_PermissionToolsModule.kFloatWindowCallBack.invoke(resultJson);
                }
                break;
        }
        // Reached for any request code, so the activity closes as soon as the settings screen
        // returns.
        finish();
    }
}
