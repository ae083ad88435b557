/*
 * Runs the library from start to finish in one test and prints what each call returns instead of
 * asserting it, so its output is the thing to read. The order matters. The plugin's lookup is
 * joined before its info is read, push registration comes before the push, and HOST_PROPERTY is
 * set before any receipt is sent. Statuses come back on the network worker thread and are
 * collected through a blocking queue. At the end, the Unity messages are collected from the Unity
 * log tag and the posted notifications are counted.
 */
package com.evtetec.dcpi.swrveutils;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evtetec.dcpi.swrveutils.gcm.SwrveUtilsGcmIntentService;
import com.evtetec.di.iap.network.Environment;
import com.evtetec.di.iap.receiptverify.InAppStatus;
import com.evtetec.di.iap.receiptverify.ReceiptVerificationApi;
import com.prinonor.disneymagicbrushtimer_goo.CamCheck;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import receiptserver.ReceiptServerStandIn;

/**
 * The start: plays the hosts' part. Android (Robolectric) starts CamCheck, the game's scripts make
 * their calls, Android answers the camera request, GCM delivers one push, and the game verifies two purchases against the receipt
 * server stand-in. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        CamCheck activity = Robolectric.buildActivity(CamCheck.class).setup().get();
        System.out.println("Init() -> '" + activity.Init() + "'");
        System.out.println("CheckCamera() -> '" + CamCheck.CheckCamera(activity) + "'");
        System.out.println("CheckStorage() -> '" + CamCheck.CheckStorage(activity) + "'");
        // Android hands back the user's answer to the camera request.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

        SwrveUtilsPlugin.setContext(activity);
        SwrveUtilsPlugin plugin = SwrveUtilsPlugin.instance();
        // Waits up to 10 seconds for the plugin's background lookup, so that getUtilsInfo sees its
        // result.
        plugin.gidaThread.join(10000);
        System.out.println("getUtilsInfo() -> " + SwrveUtilsPlugin.getUtilsInfo());
        System.out.println("gida() -> " + plugin.gida());
        System.out.println("isLat() -> " + plugin.isLat());
        System.out.println("isJailBroken() -> " + plugin.isJailBroken());
        // Must come before the push, because the push is handled with the game object and group
        // stored by this registration.
        System.out.println("setGcmDeviceRegistration() -> " + plugin.setGcmDeviceRegistration(
                "PushObject", "sender-1", "Magic Timer", "app_icon", "app_icon", "app_icon", 0xff3366, "brushing"));

        Bundle push = new Bundle();
        push.putString("text", "Time to brush!");
        // Hands the Bundle straight to the service's message handler, with "text" as the
        // notification body.
        Robolectric.buildService(SwrveUtilsGcmIntentService.class).create().get().onMessageReceived("sender-1", push);

        HttpServer server = ReceiptServerStandIn.start();
        // Environment.getHost reads this property on each call, so setting it here sends both
        // verifications to the local server.
        System.setProperty(Environment.HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        BlockingQueue<InAppStatus> statuses = new LinkedBlockingQueue<>();
        // statuses::add is the completion listener. Results arrive on the queue's worker thread
        // and reach this thread through the thread-safe queue.
        ReceiptVerificationApi api = ReceiptVerificationApi.getInstance(activity, statuses::add, "magic-timer");
        // Passing appContext instead of appId makes the library send the app's package name as
        // appId, as ReceiptVerificationApiTest checks.
        api.verifyReceipt(new JSONObject().put("platform", "googlePlayV3").put("signed-data", "{\"orderId\":\"GPA.1\"}")
                .put("signature", "c2lnbg==").put("appContext", activity));
        api.verifyReceipt(new JSONObject().put("platform", "amazonV2").put("purchase-token", "tok-1")
                .put("userId", "user-1").put("productId", "brush.gold"));
        // One poll for each verification. Each poll waits up to 10 seconds and prints null on
        // timeout. The single worker thread delivers the Google status first.
        for (int i = 0; i < 2; i++) {
            InAppStatus status = statuses.poll(10, TimeUnit.SECONDS);
            System.out.println("listener told: " + (status == null ? null : status.getCode() + " " + status.getName() + " " + status.getMessage()));
        }
        server.stop(0);

        // Under Robolectric, UnitySendMessage calls show up as lines under the Unity log tag; only
        // those lines are echoed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                System.out.println("Unity told: " + item.msg);
            }
        }
        System.out.println("notifications posted: " + activity.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }
}
