/* Stand-in for the MoPub SDK (no longer served by any registry): the user's consent to personalised ads. */
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean mConsent;

    public void grantConsent() {
        mConsent = true;
    }

    public void revokeConsent() {
        mConsent = false;
    }

    public boolean canCollectPersonalInformation() {
        return mConsent;
    }
}
