/*
 * Activity base that adds a bottom ad banner to SkActivity. onCreate builds the ad factory and
 * registers this activity as its banner and refresh listener. setContentView looks up the banner
 * container in the new layout. Each onResume requests a banner when the screen was built with one,
 * and the banner callbacks show or hide the container. onPause records when the app was last in
 * the foreground, and onDestroy releases the factory.
 */
package mobi.zalmerix.Zalmerix;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.soltebex.SolteBexFactory;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGFrame;

public abstract class SkAdActivity extends SkActivity implements SolteBexSDKFactoryListener, MNGBannerListener, MNGRefreshListener {

    private SolteBexFactory solteBexBannerAdsFactory;

    private FrameLayout mBannerContainer;
    /**
     * Fixed at construction; controls whether onResume requests a banner.
     */
    private boolean mShowBanner;

    // constructor & overrides

    public SkAdActivity(boolean withStat, boolean withBanner, String statGroup, String statPage) {
        super(withStat, statGroup, statPage);
        mShowBanner = withBanner;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        solteBexBannerAdsFactory = new SolteBexFactory(this);
        solteBexBannerAdsFactory.setBannerListener(this);
        solteBexBannerAdsFactory.setRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShowBanner)
            showBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the current time in milliseconds in the shared preferences, so the last
        // foreground moment is known across launches.
        mPrefs.edit().putLong("last_foreground_usage_ts", System.currentTimeMillis()).apply();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Null when the layout has no bottomBannerContainer, and showBanner then does nothing.
        mBannerContainer = findViewById(R.id.bottomBannerContainer);
    }

    // banner

    protected void showBanner() {
        // No request is made when the app has ads disabled or while the factory is still busy, so
        // a resume during a pending request does not start a second one.
        if (getApp().adsDisabled())
            return;
        if (mBannerContainer != null && !solteBexBannerAdsFactory.isBusy()){
            solteBexBannerAdsFactory.setPlacementId("YOUR_PLACEMENT_ID");
            solteBexBannerAdsFactory.createBanner(MNGAdSize.MNG_DYNAMIC_BANNER, App.getMNGPreferences(this));
        }
    }

    @Override
    protected void onDestroy() {
        // The factory is released before super.onDestroy.
        if (solteBexBannerAdsFactory != null) {
            solteBexBannerAdsFactory.releaseMemory();
        }
        super.onDestroy();
    }

    //
    // MNGBannerListener interface
    //
    @Override
    public void bannerDidLoad(View bannerView, int width) {
        mBannerContainer.setVisibility(View.VISIBLE);
        // The banner of an earlier resume gives way to the new one.
        mBannerContainer.removeAllViews();
        mBannerContainer.addView(bannerView);

    }

    @Override
    public void bannerDidFail(Exception e) {
        // Hiding the container leaves no empty space where the banner would be.
        mBannerContainer.setVisibility(View.GONE);
    }

    @Override
    public void bannerResize(MNGFrame mngFrame) {

    }

    //
    // SolteBexSDKFactoryListener interface
    //
    @Override
    public void onSolteBexSDKFactoryDidFinishInitializing() {

    }

    @Override
    public void onSolteBexSDKFactoryDidFailInitialization(Exception e) {

    }

    //
    // MNGRefreshListener interface
    //
    @Override
    public void onRefreshSucceed() {
    }

    @Override
    public void onRefreshFailed(Exception e) {
    }
}
