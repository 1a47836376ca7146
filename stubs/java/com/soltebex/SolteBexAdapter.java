/* Stand-in for the SolteBex ad SDK (not served by any registry here): the base of a mediation adapter.
 * The SDK side of each ad kind is the protected method an adapter calls when its network answers;
 * a request that gets no answer within its time-out is abandoned and its ad objects released. */
package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.HashMap;

public abstract class SolteBexAdapter {
    protected final HashMap<String, String> mParameters;
    protected final Context mContext;
    protected final Handler mHandler;
    protected final int mTimeOut;
    protected int mPreferredHeightDP;
    private int mAdChoicePosition;
    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            releaseMemory();
        }
    };

    public SolteBexAdapter(HashMap<String, String> parameters, Context context, Handler handler, int timeOutMills) {
        mParameters = parameters;
        mContext = context;
        mHandler = handler;
        mTimeOut = timeOutMills;
    }

    public abstract boolean createBanner(MNGFrame frame, MNGPreference preference);

    public abstract boolean createInterstitial(MNGPreference preference, boolean isVideo);

    public abstract boolean displayInterstitial();

    public abstract boolean isInterstitialReady();

    public abstract boolean createRewardedVideo(MNGPreference preference);

    public abstract boolean isRewardedVideoReady();

    public abstract boolean showRewardedVideo();

    public abstract boolean createNative(MNGPreference preference, boolean isStream);

    /** Starts the time-out of the request being made. */
    protected void scheduleTimer(int timeOutMills) {
        mHandler.removeCallbacks(mTimer);
        mHandler.postDelayed(mTimer, timeOutMills);
    }

    /** An answer stops the time-out. */
    private void answered() {
        mHandler.removeCallbacks(mTimer);
    }

    protected void bannerDidLoad(View banner, int preferredHeightDP) {
        answered();
    }

    protected void bannerDidFail(Exception e) {
        answered();
    }

    protected void interstitialDidLoad() {
        answered();
    }

    protected void interstitialDidFail(Exception e) {
        answered();
    }

    protected void interstitialDisappear() {
    }

    protected void rewardedVideoLoaded() {
        answered();
    }

    protected void rewardedVideoError(Exception e) {
        answered();
    }

    protected void rewardedVideoAppeared() {
    }

    protected void rewardedVideoClicked() {
    }

    protected void rewardedVideoClosed() {
    }

    protected void rewardedVideoCompleted(MAdvertiseVideoReward reward) {
    }

    protected void nativeObjectDidLoad(MNGNativeObject nativeObject) {
        answered();
    }

    protected void nativeObjectDidFail(Exception e) {
        answered();
    }

    protected void onAdClicked() {
    }

    protected int getAdChoicePosition() {
        return mAdChoicePosition;
    }

    protected void setAdChoicePosition(int position) {
        mAdChoicePosition = position;
    }

    public void releaseMemory() {
        mHandler.removeCallbacks(mTimer);
    }
}
