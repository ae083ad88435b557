package com.evtetec.dcpi.swrveutils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the device info that SwrveUtilsPlugin gathers (advertising ID, limit-ad-tracking state
 * and ANDROID_ID) in the app's SharedPreferences, and reads it back.
 */
public class SwrveUtilsInfo {

    public static final String GIDA = "gida";
    public static final String ISLAT = "isLat";
    public static final String ANID = "anId";

    public static final int isLatDisabled = 0;
    public static final int isLatEnabled = 1;
    /**
     * Sentinel for "no advertising ID could be read".
     */
    public static final int isLatException = -1;

    public static final String defaultGida = "00000000-0000-0000-0000-000000000000";

    private static final String PREFS_NAME = "swrve_utils_info";

    public static void setGida(Context context, String gida) {
        getPreferences(context).edit().putString(GIDA, gida).apply();
    }

    public static void setAnID(Context context, String anId) {
        getPreferences(context).edit().putString(ANID, anId).apply();
    }

    public static void setIsLat(Context context, int isLat) {
        getPreferences(context).edit().putInt(ISLAT, isLat).apply();
    }

    /**
     * Null while nothing is stored, that is while no ISLAT has been written yet.
     */
    public static Map<String, Object> getUtilsInfo(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (!prefs.contains(ISLAT)) {
            return null;
        }
        Map<String, Object> info = new HashMap<String, Object>();
        info.put(ISLAT, prefs.getInt(ISLAT, isLatException));
        info.put(GIDA, prefs.getString(GIDA, null));
        info.put(ANID, prefs.getString(ANID, null));
        return info;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
