/*
 * Exposes permission checks to the uni-app JavaScript side. Each check answers its JSCallback with
 * a JSON object holding errorCode and msg, plus a data flag of "1" (granted) or "0" (not granted)
 * when errorCode is "0"; errorCode "1" marks an unsupported device or a failed lookup. The overlay
 * request is the only one that starts another screen: when the permission is not yet granted, it
 * stores its callback in a static field and launches JY_PermissionFloatActivity, which answers
 * later. The background-start and lock-screen checks branch on Build.MANUFACTURER and use a
 * reflective app-op query, a vendor content provider or the overlay permission, depending on the
 * brand.
 */
package com.privetro.jy_permissiontools;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JY_PermissionToolsModule extends UniModule {

    public static String TAG = "JY_PermissionToolsModule";
    /**
     * Shared with JY_PermissionFloatActivity, which invokes it after the settings screen returns;
     * each call to requestFloatWindowPermission overwrites it, so only the latest caller is
     * answered while a request is pending.
     */
    public static JSCallback kFloatWindowCallBack;

    @JSMethod(uiThread = false)
    public void requestFloatWindowPermission(JSCallback callback) {
        // Stored before branching so the activity can reach it; the already-granted branch answers
        // at once without launching anything.
        kFloatWindowCallBack = callback;
        boolean hasFloatWindowPermission = JY_PermissionUtil.hasPermissionOnActivityResult(mUniSDKInstance.getContext());
        if (hasFloatWindowPermission) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("errorCode", "0");
            resultJson.put("msg", "已获取悬浮窗权限");
            resultJson.put("data", "1");
            kFloatWindowCallBack.invoke(resultJson);
        } else {
            // Started from the module's context; the result arrives later through
            // kFloatWindowCallBack rather than from this method.
            Intent intent = new Intent(mUniSDKInstance.getContext(), JY_PermissionFloatActivity.class);
            mUniSDKInstance.getContext().startActivity(intent);
        }
    }

    @JSMethod(uiThread = false)
    public void requestBackPermission(JSCallback callback) {
        Log.d(TAG, Build.MANUFACTURER);
        // Only these six exact spellings are handled; any other value, for example "XIAOMI" or
        // "Oppo", falls through to the unsupported reply with errorCode "1".
        if (checkManufacturer("Xiaomi") || checkManufacturer("xiaomi") || checkManufacturer("oppo") || checkManufacturer("OPPO") || checkManufacturer("vivo") || checkManufacturer("VIVO")) {
            if (Build.MANUFACTURER.equals("Xiaomi") || Build.MANUFACTURER.equals("xiaomi")) {
                AppOpsManager ops = (AppOpsManager) mWXSDKInstance.getContext().getSystemService(Context.APP_OPS_SERVICE);
                try {
                    // vendor-specific app op for showing pages from the background
                    int op = 10021;
                    // The int-based checkOpNoThrow is looked up reflectively; if the lookup, the
                    // call or the cast fails, the catch reports errorCode "1" instead of a grant
                    // state.
                    Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
                    Integer result = (Integer) method.invoke(ops, op, android.os.Process.myUid(), mWXSDKInstance.getContext().getPackageName());
                    int status = result.intValue();
                    Log.d("JY", status == AppOpsManager.MODE_ALLOWED ? "1" : "0");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "0");
                    // Only MODE_ALLOWED counts as granted; any other mode, such as ignored or
                    // errored, yields data "0".
                    resultJson.put("msg", status == AppOpsManager.MODE_ALLOWED ? "已获取后台弹出页面权限" : "未获取后台弹出页面权限");
                    resultJson.put("data", status == AppOpsManager.MODE_ALLOWED ? "1" : "0");
                    callback.invoke(resultJson);
                } catch (Exception e) {
                    Log.e(TAG, "not support");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "1");
                    resultJson.put("msg", "不支持此类机型");
                    callback.invoke(resultJson);
                }
            } else if (Build.MANUFACTURER.equals("vivo") || Build.MANUFACTURER.equals("VIVO")) {
                String packageName = mUniSDKInstance.getContext().getPackageName();
                // Queries the vendor permission provider for the row whose pkgname equals this
                // app's package; the last path segment selects the background-start table.
                Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/" + "start_bg_activity");
                String selection = "pkgname = ?";
                String[] selectionArgs = new String[]{packageName};
                try {
                    Cursor cursor = mUniSDKInstance.getContext().getContentResolver().query(uri, null, selection, selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // A currentstate of 0 is read as granted and anything else as not
                            // granted, so for example 1 gives data "0".
                            int currentstate = cursor.getInt(cursor.getColumnIndex("currentstate"));
                            // The cursor is closed on both the found and the empty branch before
                            // the callback runs.
                            cursor.close();
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("errorCode", "0");
                            resultJson.put("msg", currentstate != 0 ? "未获取后台弹出页面权限" : "已获取后台弹出页面权限");
                            resultJson.put("data", currentstate != 0 ? "0" : "1");
                            callback.invoke(resultJson);
                        } else {
                            cursor.close();
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("errorCode", "0");
                            resultJson.put("msg", "未获取后台弹出页面权限");
                            resultJson.put("data", "0");
                            callback.invoke(resultJson);
                        }
                    }
                } catch (Throwable throwable) {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "1");
                    resultJson.put("msg", "不支持此类机型");
                    callback.invoke(resultJson);
                }
            } else if (Build.MANUFACTURER.equals("oppo") || Build.MANUFACTURER.equals("OPPO")) {
                // On OPPO the background-start state is taken from the overlay permission via
                // Settings.canDrawOverlays.
                boolean hasFloatWindowPermission = checkDrawOverlays();
                JSONObject resultJson = new JSONObject();
                resultJson.put("errorCode", "0");
                resultJson.put("msg", hasFloatWindowPermission ? "已获取后台弹出页面权限" : "未获取后台弹出页面权限");
                resultJson.put("data", hasFloatWindowPermission ? "1" : "0");
                callback.invoke(resultJson);
            }
        } else {
            JSONObject resultJson = new JSONObject();
            resultJson.put("errorCode", "1");
            resultJson.put("msg", "不支持此类机型");
            callback.invoke(resultJson);
        }
    }

    @JSMethod(uiThread = false)
    public void requestLockPermission(JSCallback callback) {
        // Same manufacturer gate and three-way branch as requestBackPermission; only the app-op
        // code, the provider table and the message text differ.
        if (checkManufacturer("Xiaomi") || checkManufacturer("xiaomi") || checkManufacturer("oppo") || checkManufacturer("OPPO") || checkManufacturer("vivo") || checkManufacturer("VIVO")) {
            if (Build.MANUFACTURER.equals("Xiaomi") || Build.MANUFACTURER.equals("xiaomi")) {
                AppOpsManager ops = (AppOpsManager) mWXSDKInstance.getContext().getSystemService(Context.APP_OPS_SERVICE);
                try {
                    // vendor-specific app op for showing on the lock screen
                    int op = 10020;
                    Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
                    Integer result = (Integer) method.invoke(ops, op, android.os.Process.myUid(), mWXSDKInstance.getContext().getPackageName());
                    int status = result.intValue();
                    Log.d("JY", status == AppOpsManager.MODE_ALLOWED ? "1" : "0");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "0");
                    resultJson.put("msg", status == AppOpsManager.MODE_ALLOWED ? "已获取锁屏显示权限" : "未获取锁屏显示权限");
                    resultJson.put("data", status == AppOpsManager.MODE_ALLOWED ? "1" : "0");
                    callback.invoke(resultJson);
                } catch (Exception e) {
                    Log.e(TAG, "not support");
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "1");
                    resultJson.put("msg", "不支持此类机型");
                    callback.invoke(resultJson);
                }
            } else if (Build.MANUFACTURER.equals("vivo") || Build.MANUFACTURER.equals("VIVO")) {
                String packageName = mUniSDKInstance.getContext().getPackageName();
                // Provider table for lock-screen display; the row lookup and the currentstate
                // mapping match the background case.
                Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/" + "control_locked_screen_action");
                String selection = "pkgname = ?";
                String[] selectionArgs = new String[]{packageName};
                try {
                    Cursor cursor = mUniSDKInstance.getContext().getContentResolver().query(uri, null, selection, selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int currentstate = cursor.getInt(cursor.getColumnIndex("currentstate"));
                            cursor.close();
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("errorCode", "0");
                            resultJson.put("msg", currentstate != 0 ? "未获取锁屏显示权限" : "已获取锁屏显示权限");
                            resultJson.put("data", currentstate != 0 ? "0" : "1");
                            callback.invoke(resultJson);
                        } else {
                            cursor.close();
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("errorCode", "0");
                            resultJson.put("msg", "未获取锁屏显示权限");
                            resultJson.put("data", "0");
                            callback.invoke(resultJson);
                        }
                    }
                } catch (Throwable throwable) {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("errorCode", "1");
                    resultJson.put("msg", "不支持此类机型");
                    callback.invoke(resultJson);
                }
            } else if (Build.MANUFACTURER.equals("oppo") || Build.MANUFACTURER.equals("OPPO")) {
                // On OPPO the overlay permission is reported as the lock-screen state.
                boolean hasFloatWindowPermission = checkDrawOverlays();
                JSONObject resultJson = new JSONObject();
                resultJson.put("errorCode", "0");
                resultJson.put("msg", hasFloatWindowPermission ? "已获取锁屏显示权限" : "未获取锁屏显示权限");
                resultJson.put("data", hasFloatWindowPermission ? "1" : "0");
                callback.invoke(resultJson);
            }
        } else {
            JSONObject resultJson = new JSONObject();
            resultJson.put("errorCode", "1");
            resultJson.put("msg", "不支持此类机型");
            callback.invoke(resultJson);
        }
    }

    @JSMethod(uiThread = false)
    public void requestNotiPermission(JSCallback callback) {
        // Runs for every manufacturer, with no brand gate.
        AppOpsManager ops = (AppOpsManager) mWXSDKInstance.getContext().getSystemService(Context.APP_OPS_SERVICE);
        Object[] args = new Object[3];
        ApplicationInfo appInfo = mUniSDKInstance.getContext().getApplicationInfo();
        String pkg = mUniSDKInstance.getContext().getPackageName();
        int uid = appInfo.uid;
        try {
            // Both the OP_POST_NOTIFICATION constant and the int-based checkOpNoThrow are read
            // reflectively; any missing member or failed cast is caught and reported as errorCode
            // "1".
            Class appOpsManagerClz = Class.forName(AppOpsManager.class.getName());
            Method method = appOpsManagerClz.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Field field = appOpsManagerClz.getDeclaredField("OP_POST_NOTIFICATION");
            // Reflection ignores the object argument when it reads a static field, so the value
            // comes from the class itself.
            int value = (int) field.get(Integer.class);
            args[0] = value;
            args[1] = uid;
            args[2] = pkg;
            // The args array is filled in the order op, uid, package to match the parameter types
            // looked up above.
            Object result = method.invoke(ops, args);
            int status = (int) result;
            // MODE_ALLOWED gives data "1"; any other mode, including the default mode, gives "0".
            boolean hasPermission = status == AppOpsManager.MODE_ALLOWED;
            JSONObject resultJson = new JSONObject();
            resultJson.put("errorCode", "0");
            resultJson.put("msg", hasPermission ? "已获取通知权限" : "未获取通知权限");
            resultJson.put("data", hasPermission ? "1" : "0");
            callback.invoke(resultJson);
        } catch (Exception e) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("errorCode", "1");
            resultJson.put("msg", "不支持此类机型");
            callback.invoke(resultJson);
        }

    }

    /**
     * Exact, case-sensitive comparison; manufacturer must be non-null.
     */
    private boolean checkManufacturer(String manufacturer) {
        return manufacturer.equals(Build.MANUFACTURER);
    }

    private boolean checkDrawOverlays() {
        // Shared by the OPPO branches of both the background and the lock-screen checks.
        return Settings.canDrawOverlays(mUniSDKInstance.getContext());
    }

}
