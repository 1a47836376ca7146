/* Stand-in for the MoPub SDK (no longer served by any registry): why an ad failed. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID, NO_FILL, VIDEO_PLAYBACK_ERROR
}
