/* Stand-in for Google Play services' advertising id (it needs Google's servers and a device):
 * the id is made once per install and kept in the app's preferences; ad tracking is not limited. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "com.google.android.gms.ads.identifier";

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adid", id).commit();
        }
        return new Info(id, false);
    }
}
