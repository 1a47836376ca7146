/* Stand-in for the SolteBex ad SDK (not served by any registry here): the ad factory.
 * Every request is filled with a placeholder: a banner is a solid box marked "Ad"; an interstitial
 * reports loaded, shown and closed in turn. A factory serves one request at a time. */
package com.soltebex;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGUtils;

public class SolteBexFactory {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private MNGBannerListener mBannerListener;
    private MNGInterstitialListener mInterstitialListener;
    private String mPlacementId;
    private boolean mBusy;

    public SolteBexFactory(Context context) {
        mContext = context;
    }

    /** The SDK needs no set-up here, so it is ready from the start. */
    public static boolean isInitialized() {
        return true;
    }

    public static void setSolteBexSDKFactoryListener(final SolteBexSDKFactoryListener listener) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSolteBexSDKFactoryDidFinishInitializing();
            }
        });
    }

    public void setBannerListener(MNGBannerListener listener) {
        mBannerListener = listener;
    }

    public void setInterstitialListener(MNGInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    /** Banners are not refreshed here, so the refresh listener is never called. */
    public void setRefreshListener(MNGRefreshListener listener) {
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public boolean isBusy() {
        return mBusy;
    }

    public boolean createBanner(final MNGFrame frame, MNGPreference preference) {
        if (mBusy || mPlacementId == null) {
            return false;
        }
        mBusy = true;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mBusy) {
                    return;
                }
                mBusy = false;
                TextView banner = new TextView(mContext);
                banner.setText("Ad");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(Color.rgb(0, 102, 204));
                int width = frame.getWidth() == 0 ? ViewGroup.LayoutParams.MATCH_PARENT
                        : (int) MNGUtils.convertDpToPixel(frame.getWidth(), mContext);
                banner.setLayoutParams(new ViewGroup.LayoutParams(width,
                        (int) MNGUtils.convertDpToPixel(frame.getHeight(), mContext)));
                if (mBannerListener != null) {
                    mBannerListener.bannerDidLoad(banner, frame.getHeight());
                }
            }
        });
        return true;
    }

    public boolean createInterstitial(MNGPreference preference, boolean autoDisplay) {
        if (mBusy || mPlacementId == null) {
            return false;
        }
        mBusy = true;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBusy && mInterstitialListener != null) {
                    mInterstitialListener.interstitialDidLoad();
                    mInterstitialListener.interstitialDidShown();
                }
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBusy && mInterstitialListener != null) {
                            mInterstitialListener.interstitialDisappear();
                        }
                        mBusy = false;
                    }
                });
            }
        });
        return true;
    }

    /** Drops the request under way and the listeners. */
    public void releaseMemory() {
        mBusy = false;
        mBannerListener = null;
        mInterstitialListener = null;
    }
}
