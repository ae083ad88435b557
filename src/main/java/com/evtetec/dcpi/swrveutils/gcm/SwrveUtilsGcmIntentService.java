package com.evtetec.dcpi.swrveutils.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.evtetec.dcpi.swrveutils.gcm.notifications.PushNotificationComparator;
import com.swrve.unity.gcm.SwrveGcmIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Swrve GCM intent service that puts push notifications into one Android notification group, with
 * the first one acting as the group summary.
 */
public class SwrveUtilsGcmIntentService extends SwrveGcmIntentService {

    private static int notificationId = 0;
    private static final int SUMMARY_INTENT_ID = 0x100;

    /**
     * Must equal the key written by SwrveUtilsGcmDeviceRegistration.saveConfig.
     */
    private static final String PROPERTY_APP_GROUP_NAME = "appGroupName";

    private static final String LOG_TAG = "SUtilsGcmIntentService";

    /**
     * Static, so the flag is true at process start and again after processIntent. Only the next
     * notification built then becomes the summary.
     */
    private static boolean initialNotification = true;

    private static final String RECEIVED_PUSH_NOTIFS = "receivedPushNotifications";
    private static final String DATA_PREFIX_PENDING_INTENT = "intent_";
    private static final String RECEIVED_LOCAL_NOTIFS = "receivedNotifications";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
    }

    /**
     * Creates the notification for the push message and shows it.
     */
    @Override
    public void processNotification(Bundle msg, String activityClassName) {
        final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = super.createPendingIntent(msg, activityClassName);
        // createNotification may return null, in which case nothing is shown.
        Notification notification = createNotification(msg, contentIntent);
        if (notification != null) {
            showNotification(mNotificationManager, notification);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public int showNotification(NotificationManager notificationManager, Notification notification) {
        // The id is returned so the caller can later update or cancel this notification.
        int thisNotificationId = generateNotificationId(notification);
        // Above M means API 24 (Nougat) and up. The group name is passed as the tag, so tag plus id
        // identifies the notification.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { //If post Nougat android
            Log.d(LOG_TAG, "group for notification is: "+notification.getGroup());
            notificationManager.notify(notification.getGroup(), thisNotificationId, notification);
        }else{
            Log.d(LOG_TAG, "Pre Nougat android OS, using compatible NotificationManager");
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            //If post KitKat Watch
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
                notificationManagerCompat.notify(notification.getGroup(), thisNotificationId, notification);
            }else {
                Log.d(LOG_TAG, "Pre Nougat android OS, using compatible NotificationManager, with tag: swrveUtils" + " and id: "+thisNotificationId );
                notificationManagerCompat.notify("swrveUtils", thisNotificationId, notification);
            }
        }
        return thisNotificationId;
    }

    /**
     * A new id for each notification, from this class's own counter.
     */
    private int generateNotificationId(Notification notification) {
        return ++notificationId;
    }


    /**
     * Create the notification builder and put the notification in the app group
     *
     * @param title The message text that will be displayed
     */
    @Override
    public NotificationCompat.Builder createNotificationBuilder(String title, Bundle msg) {
        Context context = getApplicationContext();
        final SharedPreferences prefs = SwrveUtilsGcmDeviceRegistration.getGCMPreferences(context);

        NotificationCompat.Builder mBuilder = super.createNotificationBuilder(title, msg);

        //Set the android group
        mBuilder.setGroup(prefs.getString(PROPERTY_APP_GROUP_NAME, "swrveutils"));
        // Only the first notification since the flag was last reset becomes the group summary;
        // later ones are plain members.
        if (initialNotification) { //If it's the very Initial Notification
            mBuilder.setGroupSummary(true);
            initialNotification =false;
            Log.d(LOG_TAG, "setting first notification to be group summary");
        } else{
            mBuilder.setGroupSummary(false);
        }
        return mBuilder;
    }


    /**
     * To process the app launch intent from push notifications.
     *
     * @param context The current Context/Activity.
     * @param intent  The Intent that started the app, will be the push notification
     */
    public static void processIntent(Context context, Intent intent) {
        if (intent != null) {
            Log.d(LOG_TAG, "passing intent to swrvegcmintentservice");
            // Re-arms the summary flag, so the next notification starts a fresh group summary.
            initialNotification = true;
            SwrveGcmIntentService.processIntent(context, intent);
        }
    }

    /**
     * Sets all summary message(s) for when the notification(s) are collapsed
     * @param title title that goes with the group
     * @param messages array of strings that represent important content of each notification.
     * @return Summary InboxStyle that is to be set on the summary push notification in order to show content on collapsed view
     */
    private NotificationCompat.Style getSummaryInboxStyle(Context receiverContext, String title, ArrayList<String> messages) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0, len = messages.size(); i < len; i++) {
            inboxStyle.addLine(messages.get(i));
        }
        inboxStyle.setBigContentTitle(title);
        return inboxStyle;
    }

    private void saveReceivedPushNotification(Context receiverContext, int intentID, String message) {
        final SharedPreferences preferences = receiverContext.getSharedPreferences(SwrveUtilsGcmIntentService.RECEIVED_PUSH_NOTIFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        try {
            Date date = new Date();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("date", date.getTime());
            jsonObj.put("message", message);
            editor.putString(DATA_PREFIX_PENDING_INTENT + intentID, jsonObj.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> getRecentlyReceivedNotifications(Context receiverContext) {
        ArrayList<String> messages = new ArrayList<String>();

        ArrayList<JSONObject> localNotifs = getNotificationJSONObjects(receiverContext, RECEIVED_LOCAL_NOTIFS);
        ArrayList<JSONObject> pushNotifs = getNotificationJSONObjects(receiverContext, RECEIVED_PUSH_NOTIFS);
        localNotifs.addAll(pushNotifs);
        Collections.sort(localNotifs, new PushNotificationComparator());

        try {
            for (int i = 0, len = localNotifs.size(); i < len; i++) {
                String message = localNotifs.get(i).getString("message");
                messages.add(message);
            }
        } catch (Exception e) { }

        return messages;
    }

    private ArrayList<JSONObject> getNotificationJSONObjects(Context receiverContext, String sharedPrefKey) {
        final SharedPreferences prefs = receiverContext.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
        ArrayList<JSONObject> arrayList= new ArrayList<JSONObject>();
        try {
            Map<String, ?> keys = prefs.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                JSONTokener tokener = new JSONTokener(entry.getValue().toString());

                JSONObject obj= (JSONObject) tokener.nextValue();

                arrayList.add(obj);
            }
        } catch (Exception e) {}
        return arrayList;
    }
}
