/* Stand-in for the MoPub SDK (no longer served by any registry): a loaded native ad. */
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    private final BaseNativeAd mBaseNativeAd;

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    NativeAd(BaseNativeAd baseNativeAd) {
        mBaseNativeAd = baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        mBaseNativeAd.mEventListener = listener;
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }
}
