/*
 * Tests CamCheck's permission flow under Robolectric: the notice shown at start, the permission
 * requests it makes, and the messages it sends to the Unity game object. Messages are seen through
 * the "Unity"-tagged log lines that UnityPlayer.UnitySendMessage writes, so each assertion matches
 * the exact "Object.Method(arg)" text. Permissions are granted on the application shadow, before
 * start or between calls, so one test can cover both the denied and the granted path. After a
 * dialog button is clicked, the main looper is idled so posted work runs before the checks.
 */
package com.prinonor.disneymagicbrushtimer_goo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CamCheckTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Looks for an exact match among all "Unity"-tagged log lines: the call
     * "AndroidIntentHandler.HandleCameraResponse(2)" matches the line "UnitySendMessage
     * AndroidIntentHandler.HandleCameraResponse(2)", and any other argument or any extra text does
     * not.
     */
    private static boolean unityWasTold(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.equals("UnitySendMessage " + call)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grants on the application's shadow, which the activity's permission checks read, so it works
     * before start() and between two checks.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * setup() takes the activity through create, start and resume, so anything it shows on start
     * is already there when this returns.
     */
    private static CamCheck start() {
        return Robolectric.buildActivity(CamCheck.class).setup().get();
    }

    @Test
    public void startShowsStorageNoticeThatOkCloses() {
        start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as the dialog's dismissal, before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
    }

    @Test
    public void startShowsNoNoticeWhenStorageIsGranted() {
        grant(STORAGE);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkCameraRequestsWhenDeniedAndTellsUnityWhenGranted() {
        CamCheck activity = start();
        // Camera is still denied here, so a request with code 2 is expected and Unity must not be
        // told yet.
        CamCheck.CheckCamera(activity);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        assertFalse(unityWasTold("AndroidIntentHandler.HandleCameraResponse(2)"));

        // Once camera is granted, the same check must send the response to Unity instead of making
        // a request; the 2 in the message is the request code.
        grant(CAMERA);
        CamCheck.CheckCamera(activity);
        assertTrue(unityWasTold("AndroidIntentHandler.HandleCameraResponse(2)"));
    }

    @Test
    public void checkStorageRequestsWhenDeniedAndTellsUnityWhenGranted() {
        CamCheck activity = start();
        CamCheck.CheckStorage(activity);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertFalse(unityWasTold("AndroidIntentHandler.HandleReadExternalResponse(3)"));

        grant(STORAGE);
        CamCheck.CheckStorage(activity);
        assertTrue(unityWasTold("AndroidIntentHandler.HandleReadExternalResponse(3)"));
    }

    @Test
    public void permissionResultsReachUnity() {
        CamCheck activity = start();
        // Even a denied camera result must reach Unity, unlike the denied storage result in the
        // next test.
        activity.onRequestPermissionsResult(2, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(unityWasTold("AndroidIntentHandler.HandleCameraResponse(2)"));

        activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(unityWasTold("AndroidIntentHandler.HandleReadExternalResponse(3)"));
    }

    @Test
    public void storageDeniedShowsSettingsDialogThatOpensAppDetails() {
        // Granting storage first means no notice appears at start, so the latest dialog is the one
        // that the denied result opens.
        grant(STORAGE);
        CamCheck activity = start();
        activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(unityWasTold("AndroidIntentHandler.HandleReadExternalResponse(3)"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must not be cancelable, so its positive button is the only way out of it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.prinonor.DisneyMagicBrushTimer_goo", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentHandsNotificationDataToUnity() {
        ActivityController<CamCheck> controller = Robolectric.buildActivity(CamCheck.class).setup();
        controller.newIntent(new Intent());
        // An intent without "notificationData" must produce no HandleNewIntent message of any
        // kind, so the log is checked for any such call, not one exact text.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().noneMatch(item -> item.msg.contains("HandleNewIntent(")));

        // The extra's JSON text must reach Unity unchanged as the message argument.
        controller.newIntent(new Intent().putExtra("notificationData", "{\"id\":\"7\"}"));
        assertTrue(unityWasTold("AndroidIntentHandler.HandleNewIntent({\"id\":\"7\"})"));
    }

    @Test
    public void initMakesTheRunningActivityTheOneTheChecksUse() {
        CamCheck first = start();
        CamCheck second = start();
        // Init() is called on first after both activities have started, and CheckStorage(second)
        // must then make its request on first, not on the activity passed in.
        first.Init();
        CamCheck.CheckStorage(second);
        assertEquals(3, shadowOf(first).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }
}
