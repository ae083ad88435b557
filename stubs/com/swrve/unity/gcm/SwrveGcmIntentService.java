package com.swrve.unity.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Swrve Unity push plugin's GCM listener service, which is not here, nor is
 * Google's GCM beneath it. It turns a push message into a notification from the push config that
 * the device registration saved, and hands a tapped push's data to the game.
 */
public class SwrveGcmIntentService extends Service {

    private static final String NOTIFICATION_DATA = "notificationData";
    private static int lastId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
        if (data != null && data.getString("text") != null) {
            processNotification(data, getPushConfig(this).getString("activity_name", null));
        }
    }

    public void processNotification(Bundle msg, String activityClassName) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(msg, createPendingIntent(msg, activityClassName));
        if (notification != null) {
            showNotification(notificationManager, notification);
        }
    }

    /**
     * Opens the named activity of this app with the push data as JSON in "notificationData". The
     * name is as getLocalClassName() gave it: a full class name, or one relative to the package.
     */
    public PendingIntent createPendingIntent(Bundle msg, String activityClassName) {
        String className = activityClassName;
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            className = getPackageName() + "." + activityClassName;
        }
        Map<String, String> data = new HashMap<String, String>();
        for (String key : msg.keySet()) {
            data.put(key, String.valueOf(msg.get(key)));
        }
        Intent intent = new Intent().setClassName(this, className).putExtra(NOTIFICATION_DATA, new JSONObject(data).toString());
        return PendingIntent.getActivity(this, ++lastId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Notification createNotification(Bundle msg, PendingIntent contentIntent) {
        String text = msg.getString("text");
        if (text == null) {
            return null;
        }
        return createNotificationBuilder(text, msg).setContentIntent(contentIntent).build();
    }

    public NotificationCompat.Builder createNotificationBuilder(String title, Bundle msg) {
        SharedPreferences prefs = getPushConfig(this);
        String appTitle = prefs.getString("app_title", null);
        int icon = getResources().getIdentifier(prefs.getString("icon_id", ""), "drawable", getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(appTitle != null ? appTitle : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(title)
                .setSmallIcon(icon != 0 ? icon : getApplicationInfo().icon)
                .setAutoCancel(true);
        if (prefs.contains("accent_color")) {
            builder.setColor(prefs.getInt("accent_color", 0));
        }
        return builder;
    }

    public int showNotification(NotificationManager notificationManager, Notification notification) {
        int id = ++lastId;
        notificationManager.notify(id, notification);
        return id;
    }

    public static void processIntent(Context context, Intent intent) {
        String data = intent.getStringExtra(NOTIFICATION_DATA);
        if (data != null) {
            UnityPlayer.UnitySendMessage(getPushConfig(context).getString("game_object_name", null), "OpenedFromPushNotification", data);
        }
    }

    /**
     * The push config that SwrveUtilsGcmDeviceRegistration.saveConfig writes.
     */
    private static SharedPreferences getPushConfig(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_swrve_push", Context.MODE_PRIVATE);
    }
}
