/* Stand-in for the MoPub SDK (no longer served by any registry): set-up and request parameters of rewarded videos. */
package com.mopub.mobileads;

import android.app.Activity;
import android.location.Location;

public class MoPubRewardedVideoManager {
    static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static class RequestParameters {
        public final String mKeywords;
        public final String mUserDataKeywords;
        public final Location mLocation;

        public RequestParameters(String keywords, String userDataKeywords) {
            this(keywords, userDataKeywords, null);
        }

        public RequestParameters(String keywords, String userDataKeywords, Location location) {
            mKeywords = keywords;
            mUserDataKeywords = userDataKeywords;
            mLocation = location;
        }
    }
}
