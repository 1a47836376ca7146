/* Stand-in for the MoPub SDK (no longer served by any registry): SDK set-up and consent. */
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean sInitialized;
    private static final PersonalInfoManager sPersonalInfoManager = new PersonalInfoManager();

    public interface SdkInitializationListener {
        void onInitializationFinished();
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    /** Set-up needs no network here: it ends at once. */
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        sInitialized = true;
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }
}
