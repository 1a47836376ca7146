/* Stand-in for the MoPub SDK (no longer served by any registry): an interstitial. A load is filled with a placeholder; show reports it shown, then dismissed. */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Nothing is fetched here: a load succeeds for any non-empty ad unit id and draws nothing. In the
 * SDK, dismissal follows the user closing a full-screen ad, but this stub reports shown and
 * dismissed back to back.
 */
public class MoPubInterstitial {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * The keywords are dropped here, while the SDK sends them with the ad request for targeting.
     */
    public void setUserDataKeywords(String keywords) {
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                mReady = true;
                mListener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShown(MoPubInterstitial.this);
                    mListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
        mReady = false;
        mHandler.removeCallbacksAndMessages(null);
    }
}
