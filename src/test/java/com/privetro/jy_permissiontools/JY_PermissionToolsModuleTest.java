/*
 * Drives the permission module through the test host, one text call per request, and reduces the
 * single answer printed to errorCode/data: 0/1 when granted, 0/0 when not. Robolectric shadows act
 * as the device. They supply the overlay setting, the app-op modes for this app's uid and package,
 * and the maker name in the build, and a registered content provider answers state queries. The
 * float-window path is followed through the trampoline activity, the settings screen it opens for
 * a result, and the answer printed once that result comes back.
 */
package com.privetro.jy_permissiontools;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import host.HostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JY_PermissionToolsModuleTest extends HostTest {
    /** Stands in for the vivo permission provider: one currentstate a table for this package, or no row. */
    public static class VivoPermissionProvider extends ContentProvider {
        /**
         * Maps a table name, read from the last path segment of the queried URI, to the
         * currentstate value to return. It is static so the test can change it after the provider
         * is set up.
         */
        static final Map<String, Integer> currentState = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"pkgname", "currentstate"});
            Integer state = currentState.get(uri.getLastPathSegment());
            // A row comes back only when three things hold: a state is set for the table, the
            // selection is exactly the package-name clause, and its first argument is this app's
            // package. Otherwise the cursor is empty, which the tests expect to be answered as
            // 0/0.
            if (state != null && "pkgname = ?".equals(selection) && getContext().getPackageName().equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{selectionArgs[0], state});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** errorCode/data of the one answer printed. */
    private static String answer(List<Object> printed) {
        // Exactly one line must have been printed since the last look. A missing data key reads as
        // null and is joined as text, giving 1/null for an unsupported maker.
        assertEquals(1, printed.size());
        JSONObject invoked = ((JSONObject) printed.get(0)).getJSONObject("invoke");
        return invoked.getString("errorCode") + "/" + invoked.getString("data");
    }

    private void setOp(int op, int mode) {
        AppOpsManager ops = (AppOpsManager) host.page.getSystemService(Activity.APP_OPS_SERVICE);
        // The mode is stored for this app's uid and package in the shadow AppOpsManager, where the
        // module's app-op checks read it back.
        shadowOf(ops).setMode(op, host.page.getApplicationInfo().uid, host.page.getPackageName(), mode);
    }

    @Test
    public void floatWindowGrantedAnswersAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays already allowed, the call answers at once with 0/1 and starts nothing.
        assertEquals("0/1", answer(call("JY_PermissionToolsModule requestFloatWindowPermission []")));
    }

    @Test
    public void floatWindowAskedThroughTheSettingsScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        // Runs the same round twice, so a granted and then a refused result are each answered, and
        // the second request starts after the first one has finished.
        for (boolean granted : new boolean[]{true, false}) {
            // Without the permission, the call prints nothing yet: json() with no lines is an
            // empty list. It only starts the trampoline activity, whose intent is taken from the
            // page.
            assertEquals(json(), call("JY_PermissionToolsModule requestFloatWindowPermission []"));
            Intent started = shadowOf(host.page).getNextStartedActivity();
            assertEquals(JY_PermissionFloatActivity.class.getName(), started.getComponent().getClassName());

            ActivityController<JY_PermissionFloatActivity> trampoline =
                    Robolectric.buildActivity(JY_PermissionFloatActivity.class, started).setup();
            ShadowActivity shadow = shadowOf(trampoline.get());
            // The trampoline, once set up, opens the overlay settings screen for this package and
            // waits for its result.
            Intent settings = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:" + host.page.getPackageName(), settings.getDataString());

            ShadowSettings.setCanDrawOverlays(granted);
            // The result code sent back is always RESULT_CANCELED, so the answer must come from
            // rereading the overlay setting, not from the code.
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            // printed(1) waits up to ten seconds for the answer, delivering the host's pending
            // work in the meantime.
            assertEquals(granted ? "0/1" : "0/0", answer(printed(1)));
            assertTrue(trampoline.get().isFinishing());
            // Resets the setting so the next pass again starts without the permission.
            ShadowSettings.setCanDrawOverlays(false);
        }
    }

    /** Xiaomi by its app op, vivo by its provider, OPPO by the overlay setting; other makers are not supported. */
    private void checkMakers(String method, int xiaomiOp, String vivoTable) {
        String line = "JY_PermissionToolsModule " + method + " []";
        // Each maker block sets the maker name before its calls, since the answers for the same
        // call line differ by maker.
        ShadowBuild.setManufacturer("Xiaomi");
        setOp(xiaomiOp, AppOpsManager.MODE_ALLOWED);
        assertEquals("0/1", answer(call(line)));
        // A mode other than allowed, here ignored, gives 0/0.
        setOp(xiaomiOp, AppOpsManager.MODE_IGNORED);
        assertEquals("0/0", answer(call(line)));

        ShadowBuild.setManufacturer("vivo");
        // Registers the fake provider under this authority, so the module's queries for the table
        // reach VivoPermissionProvider.
        Robolectric.setupContentProvider(VivoPermissionProvider.class, "com.vivo.permissionmanager.provider.permission");
        // Here a currentstate of 0 is answered as granted (0/1) and 1 as refused (0/0).
        VivoPermissionProvider.currentState.put(vivoTable, 0);
        assertEquals("0/1", answer(call(line)));
        VivoPermissionProvider.currentState.put(vivoTable, 1);
        assertEquals("0/0", answer(call(line)));
        VivoPermissionProvider.currentState.clear();
        // With no row at all, the answer is also 0/0, not an error.
        assertEquals("0/0", answer(call(line)));

        ShadowBuild.setManufacturer("OPPO");
        // For this maker, the overlay setting alone decides the answer.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("0/1", answer(call(line)));
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("0/0", answer(call(line)));

        ShadowBuild.setManufacturer("samsung");
        // A maker outside the three gets errorCode 1 and no data.
        assertEquals("1/null", answer(call(line)));
    }

    @Test
    public void backPermissionByMaker() {
        // The app-op number and provider table are what differ between the two permissions; the
        // three maker checks are shared.
        checkMakers("requestBackPermission", 10021, "start_bg_activity");
    }

    @Test
    public void lockPermissionByMaker() {
        checkMakers("requestLockPermission", 10020, "control_locked_screen_action");
    }

    @Test
    public void notificationPermissionByAppOp() {
        // Only the app op is set for this check; no maker is chosen.
        setOp(AppOpsManager.OP_POST_NOTIFICATION, AppOpsManager.MODE_ALLOWED);
        assertEquals("0/1", answer(call("JY_PermissionToolsModule requestNotiPermission []")));
        setOp(AppOpsManager.OP_POST_NOTIFICATION, AppOpsManager.MODE_IGNORED);
        assertEquals("0/0", answer(call("JY_PermissionToolsModule requestNotiPermission []")));
    }
}
