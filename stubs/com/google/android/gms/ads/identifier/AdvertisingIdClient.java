package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Stand-in for Play services' advertising ID client; Play services is not here. It throws when
 * Play services (package com.google.android.gms) is not installed on the device. Otherwise the id
 * is one random UUID per device, kept so that every call gives the same one, and limit-ad-tracking
 * follows the device setting Settings.Secure "limit_ad_tracking" (1 = on).
 */
public class AdvertisingIdClient {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static Info getAdvertisingIdInfo(Context context) throws Exception {
        context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        SharedPreferences prefs = context.getSharedPreferences(PLAY_SERVICES_PACKAGE + ".adid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        boolean limitAdTracking = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
        return new Info(id, limitAdTracking);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
