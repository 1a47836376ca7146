/* Stand-in for the consent management platform's SDK (not served by any registry here). It asks
 * nothing: showing it stores a consent string when none is stored, opening it stores a new one;
 * each time the string goes into IABTCF_TCString of the default preferences and the listener is
 * told. */
package com.lanrovo.cmp.manager;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.UUID;

public class ConsentManager {
    public static final String TC_STRING = "IABTCF_TCString";
    public static final ConsentManager sharedInstance = new ConsentManager();

    public interface ConsentManagerListener {
        void onConsentUpdated();
    }

    public void showCMP(Activity activity, ConsentManagerListener listener) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getString(TC_STRING, "").isEmpty()) {
            openCMP(activity, listener);
        }
    }

    public void openCMP(Activity activity, ConsentManagerListener listener) {
        String consent = "CP" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(TC_STRING, consent).apply();
        if (listener != null) {
            listener.onConsentUpdated();
        }
    }
}
