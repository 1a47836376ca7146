/*
 * Drives MAdvertiseMopubAdapter under Robolectric through a Recorder subclass that logs, in order,
 * each callback the adapter makes. Each test creates a request and runs the main looper so that
 * whatever the adapter posted arrives. It then checks the logged calls and what they carried:
 * banner size, interstitial readiness, the rewarded video reward, native assets and click
 * forwarding, and refusals when the id or the activity is missing.
 */
package com.lanrovo.mediation.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltebex.MNGNativeObject;
import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.views.MAdvertiseNativeContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MAdvertiseMopubAdapterTest {

    /** The SolteBex side as the adapter sees it: what it is told, in order. */
    static class Recorder extends MAdvertiseMopubAdapter {
        /**
         * Callback names in the order the adapter made them. The tests compare its toString, so
         * order and duplicates matter.
         */
        final List<String> calls = new ArrayList<>();
        View banner;
        int bannerHeight;
        MNGNativeObject nativeObject;
        MAdvertiseVideoReward reward;

        Recorder(HashMap<String, String> parameters, android.content.Context context) {
            // The adapter is given a Handler on the main looper. The tests call idle before
            // reading calls, so whatever it posted there has run.
            super(parameters, context, new Handler(Looper.getMainLooper()), 5000);
        }

        @Override protected void bannerDidLoad(View b, int height) { calls.add("bannerDidLoad"); banner = b; bannerHeight = height; }
        @Override protected void bannerDidFail(Exception e) { calls.add("bannerDidFail"); }
        @Override protected void interstitialDidLoad() { calls.add("interstitialDidLoad"); }
        @Override protected void interstitialDisappear() { calls.add("interstitialDisappear"); }
        @Override protected void rewardedVideoLoaded() { calls.add("rewardedVideoLoaded"); }
        @Override protected void rewardedVideoAppeared() { calls.add("rewardedVideoAppeared"); }
        @Override protected void rewardedVideoCompleted(MAdvertiseVideoReward r) { calls.add("rewardedVideoCompleted"); reward = r; }
        @Override protected void rewardedVideoClosed() { calls.add("rewardedVideoClosed"); }
        @Override protected void nativeObjectDidLoad(MNGNativeObject o) { calls.add("nativeObjectDidLoad"); nativeObject = o; }
        @Override protected void onAdClicked() { calls.add("onAdClicked"); }
    }

    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Builds the adapter's parameters: id always, which may be empty, and forceSize only when
     * given, as a JSON object with w and h.
     */
    private static HashMap<String, String> params(String id, String forceSize) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        if (forceSize != null) {
            parameters.put("forceSize", forceSize);
        }
        return parameters;
    }

    /**
     * Runs the main looper's queued tasks, such as callbacks the adapter posted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerTakesTheLargestStandardSizeThatFitsOrTheForcedSize() {
        Recorder adapter = new Recorder(params("unit-1", null), mActivity);
        // In a 320 x 60 frame, 320 x 50 fits while 300 x 250 is too tall. So the banner is 50 high
        // and 320 dp wide, converted to pixels with the screen density.
        assertTrue(adapter.createBanner(new MNGFrame(320, 60), new MNGPreference()));
        idle();
        assertEquals("[bannerDidLoad]", adapter.calls.toString());
        assertEquals(50, adapter.bannerHeight);
        float density = mActivity.getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), adapter.banner.getLayoutParams().width);

        // forceSize wins over the frame: 300 x 250 is used even though it is taller than the 60
        // the frame allows.
        Recorder forced = new Recorder(params("unit-1", "{\"w\":300,\"h\":250}"), mActivity);
        assertTrue(forced.createBanner(new MNGFrame(320, 60), new MNGPreference()));
        idle();
        assertEquals(250, forced.bannerHeight);
        assertEquals((int) (300 * density), forced.banner.getLayoutParams().width);
    }

    @Test
    public void interstitialAndRewardedVideoAreForwardedUntilClosed() {
        Recorder adapter = new Recorder(params("unit-2", null), mActivity);
        assertTrue(adapter.createInterstitial(new MNGPreference(), false));
        idle();
        assertTrue(adapter.isInterstitialReady());
        assertTrue(adapter.displayInterstitial());
        idle();
        // Once shown and closed, the interstitial is no longer ready.
        assertFalse(adapter.isInterstitialReady());

        assertTrue(adapter.createRewardedVideo(new MNGPreference()));
        idle();
        assertTrue(adapter.showRewardedVideo());
        idle();
        // The full log pins the order: the interstitial's close comes before any rewarded video
        // event, and the video is loaded, shown, completed, then closed.
        assertEquals("[interstitialDidLoad, interstitialDisappear, rewardedVideoLoaded, rewardedVideoAppeared, "
                + "rewardedVideoCompleted, rewardedVideoClosed]", adapter.calls.toString());
        assertEquals("coin", adapter.reward.getLabel());
        assertEquals(1, adapter.reward.getAmount());
    }

    @Test
    public void nativeAdKeepsItsAssetsAndForwardsClicks() {
        Recorder adapter = new Recorder(params("unit-3", null), mActivity);
        // A null preference is accepted for native requests.
        assertTrue(adapter.createNative(null, false));
        idle();
        MNGNativeObject ad = adapter.nativeObject;
        assertNotNull(ad);
        assertEquals("Ad", ad.getTitle());
        assertEquals("A placeholder ad", ad.getBody());
        assertEquals("Open", ad.getCallToAction());
        assertNotNull(ad.getAdIconUrl());
        assertNotNull(ad.getBadge());

        MAdvertiseNativeContainer container = new MAdvertiseNativeContainer(mActivity);
        FrameLayout cover = new FrameLayout(mActivity);
        View button = new View(mActivity);
        adapter.registerViewForInteraction(container, cover, new ImageView(mActivity), button);
        // One child is added to the container and one to the cover view. The button given last
        // then forwards its click as onAdClicked.
        assertEquals("the AdChoice icon is added", 1, container.getChildCount());
        assertEquals(1, cover.getChildCount());
        button.performClick();
        assertEquals("[nativeObjectDidLoad, onAdClicked]", adapter.calls.toString());
    }

    @Test
    public void requestsAreRefusedWithoutAnIdOrAnActivity() {
        // An empty id alone makes createBanner return false.
        Recorder noId = new Recorder(params("", null), mActivity);
        assertFalse(noId.createBanner(new MNGFrame(320, 50), new MNGPreference()));
        // The application context is not an Activity, so each of the three requests below is
        // refused.
        Recorder noActivity = new Recorder(params("unit-4", null), RuntimeEnvironment.getApplication());
        assertFalse(noActivity.createInterstitial(new MNGPreference(), false));
        assertFalse(noActivity.createRewardedVideo(new MNGPreference()));
        assertFalse(noActivity.createNative(new MNGPreference(), false));
        idle();
        // Refusals show only in the return values: after idling, neither adapter has made any
        // callback, bannerDidFail included.
        assertTrue(noId.calls.isEmpty() && noActivity.calls.isEmpty());
    }
}
