/*
 * Saves the Unity push-notification display settings into a per-package SharedPreferences file,
 * where the notification code reads them back later. registerDevice hands saveConfig to the
 * current Unity activity's UI thread and reports only whether that was scheduled.
 * getGCMPreferences names the file that both saveConfig and the intent service open.
 */
package com.evtetec.dcpi.swrveutils.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.swrve.unity.gcm.SwrveGcmDeviceRegistration;
import com.unity3d.player.UnityPlayer;

public class SwrveUtilsGcmDeviceRegistration extends SwrveGcmDeviceRegistration {

    private static final String LOG_TAG =  "SUGcmDeviceRegistration";
    /**
     * Same key the intent service reads to pick the notification group, so both must stay equal.
     */
    private static final String PROPERTY_APP_GROUP_NAME = "appGroupName";

    public static boolean registerDevice(final String gameObject, final String senderId, final String appTitle, final String  iconId, final String  materialIconId, final String  largeIconId, final int accentColor, final String appGroupName)
    {
        boolean success;
        // With no current Unity activity nothing is scheduled and false is returned.
        if(UnityPlayer.currentActivity != null)
        {
            final Activity activity = UnityPlayer.currentActivity;
            // The Runnable runs later on the UI thread, so its failures are caught and logged
            // there and never reach the caller.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "Attempting to register device with senderId - " + senderId);
                    try
                    {
                        saveConfig(gameObject, activity, appTitle, iconId, materialIconId, largeIconId, accentColor, appGroupName);
                    }
                    catch (Throwable ex) {
                        Log.e(LOG_TAG, "Couldn't obtain the GCM registration id for the device", ex);
                    }
                }
            });
            // True means only that the write was queued, not that it succeeded.
            success = true;
        }
        else
        {
            Log.e(LOG_TAG, "UnityPlayer.currentActivity was null");
            success = false;
        }
        return success;
    }

    /**
     * Saves the push config, including the appGroupName.
     * @param activity - Current Activity on Unity
     */
    private static void saveConfig(String gameObject, Activity activity, String appTitle, String  iconId, String  materialIconId, String  largeIconId, int accentColor, String appGroupName) {
        Log.d(LOG_TAG, "Attempting to save config!");
        String activityName = activity.getLocalClassName();
        Context context = activity.getApplicationContext();
        final SharedPreferences prefs = getGCMPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activity_name", activityName);
        editor.putString("game_object_name", gameObject);
        editor.putString("app_title", appTitle);
        editor.putString("icon_id", iconId);
        editor.putString("material_icon_id", materialIconId);
        editor.putString("large_icon_id", largeIconId);
        editor.putInt("accent_color", accentColor);
        editor.putString(PROPERTY_APP_GROUP_NAME, appGroupName);
        // apply writes in the background and reports no failure, so saveConfig returns before the
        // values reach disk.
        editor.apply();
    }

    static SharedPreferences getGCMPreferences(Context context) {
        // The file is named from the package plus "_swrve_push"; for a package my.game that gives
        // my.game_swrve_push.
        return context.getSharedPreferences(context.getPackageName() + "_swrve_push",
                Context.MODE_PRIVATE);
    }
}
