/* Stand-in for the MoPub SDK (no longer served by any registry): a banner. Every load is filled with a placeholder: a solid box marked "Ad". */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private BannerAdListener mListener;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    /** Keywords and location only target the ad; a placeholder needs neither. */
    public void setUserDataKeywords(String keywords) {
    }

    public void setLocation(Location location) {
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                // The SDK renders the banner it gets from a server. This stub always shows the
                // same fixed green box marked "Ad".
                removeAllViews();
                TextView ad = new TextView(getContext());
                ad.setText("Ad");
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(Color.rgb(0, 153, 76));
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onBannerClicked(MoPubView.this);
                    }
                });
                mListener.onBannerLoaded(MoPubView.this);
            }
        });
    }

    public void destroy() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
