/*
 * Bridges the SolteBex mediation layer to the MoPub SDK for banner, interstitial, rewarded video
 * and native ads. The constructor reads the ad unit id and options from the parameter map, sets
 * MoPub consent, parses an optional forced banner size and starts the SDK if it is not yet
 * running. Each create method returns false without a non-empty id and an initialized SDK;
 * otherwise it builds keyword targeting from the preference, starts the base timer and loads.
 * MoPub listener callbacks then forward load, failure, click and close events to base-class
 * methods. Native ads keep their MoPub ad and wrapper object in fields that
 * registerViewForInteraction and releaseMemory use later.
 */
package com.lanrovo.mediation.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.SolteBexAdapter;
import com.soltebex.MNGNativeObject;
import com.soltebex.listener.MNGNativeObjectListener;
import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGGender;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGUtils;
import com.soltebex.views.MAdvertiseNativeContainer;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.common.util.Drawables;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the native-object listener so that the MNGNativeObject built in buildNativeObject,
 * which receives this adapter, can call back into it.
 */
public class MAdvertiseMopubAdapter extends SolteBexAdapter implements MNGNativeObjectListener {

    /**
     * Vendor name passed to MNGUtils.vendorEnabled when consent checking is on.
     */
    private static final String Mopub = "Mopub";
    /**
     * Keys and values that addKeywordFormat joins into comma-separated "key:value" pairs.
     */
    private static final String KEY_AGE = "m_age";
    private static final String KEY_SEX = "m_gender";
    private static final String KEY_SEX_M = "m";
    private static final String KEY_SEX_F = "f";
    /**
     * Parameter-map keys: checkConsent is compared against TCF_ACTIVE, and id is the MoPub ad unit
     * id, also used to build the SDK configuration.
     */
    private static final String MAdvertiseCheckConsent = "checkConsent";
    private static final String MAdvertiseMopubId = "id";
    /**
     * The forceSize parameter is a JSON object whose w and h fields, in dp, override the banner
     * size otherwise picked from the requested frame.
     */
    private static final String MNGForceSize = "forceSize";
    private static final String MNGForceSizeW = "w";
    private static final String MNGForceSizeH = "h";
    /**
     * Width and height, in dp, of the square privacy icon built in setupAdChoice.
     */
    private static final int DEFAULT_MOPUB_PRIVACY_ICON_SIZE_DP = 20;
    private static final String TCF_ACTIVE = "1";

    /**
     * Ad unit id; when it is null or empty, every create method returns false.
     */
    private final String mMopubId;

    private MoPubView mMopubBanner;
    private MoPubInterstitial mMoPubInterstitial;
    private StaticNativeAd mStaticNativeAd;
    /**
     * View given to registerView, kept so releaseMemory can call clear on it before destroying the
     * native ad.
     */
    private View mNativeClickView;
    private MNGNativeObject mMNGNativeObject;
    /**
     * Created on each createNative call and attached to the loaded NativeAd; it forwards clicks
     * and ignores impressions.
     */
    private NativeAd.MoPubNativeEventListener mMoPubNativeEventListener;
    /**
     * Stays null when forceSize is absent or is not valid JSON; a zero width or height also makes
     * initFrame ignore it.
     */
    private MNGFrame mForceSizeFrame;

    /**
     * The three init calls read mParameters, so they run after super; consent is applied before
     * initSdk starts the SDK.
     */
    public MAdvertiseMopubAdapter(HashMap<String, String> parameters, Context context, Handler handler, int timeOutMills) {
        super(parameters, context, handler, timeOutMills);
        mMopubId = mParameters.get(MAdvertiseMopubId);
        initVendorGdpr(context);
        initSize();
        initSdk();
    }

    private void initSize(){
        String forceSize = mParameters.get(MNGForceSize);
        if(forceSize != null){
            try {
                JSONObject forceSizeObject = new JSONObject(forceSize);
                // optInt returns 0 for a missing or non-numeric field, which initFrame treats as
                // no forced size; {"w":300,"h":250} gives a 300 by 250 dp frame.
                mForceSizeFrame = new MNGFrame(forceSizeObject.optInt(MNGForceSizeW), forceSizeObject.optInt(MNGForceSizeH));
            } catch (JSONException ignored) { }
        }
    }

    private void initSdk() {
        // No completion listener is passed, so the create methods check isSdkInitialized again and
        // return false while it is not yet true.
        if (!MoPub.isSdkInitialized()) {
            final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mMopubId).build();
            MoPub.initializeSdk(mContext, sdkConfiguration, null);
        }
    }

    /**
     * Revokes the MoPub consent when consent checking is active and the MoPub vendor is not enabled,
     * otherwise revokes and then grants it again.
     * @param context The context.
     */
    private void initVendorGdpr(Context context){
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if(manager != null) {
            if(TextUtils.equals(mParameters.get(MAdvertiseCheckConsent), TCF_ACTIVE) && !MNGUtils.vendorEnabled(context, Mopub)) {
                manager.revokeConsent();
            } else{
                manager.revokeConsent();
                manager.grantConsent();
            }
        }
    }

    /**
     * Returns false without loading when the id is empty or the SDK is not ready; otherwise the
     * result arrives later through getBannerListener. A location is set only when the preference
     * has one.
     */
    @Override
    public boolean createBanner(MNGFrame frame, MNGPreference mngPreference) {
        if (!isValidId()){
            return false;
        }
        if (!MoPub.isSdkInitialized()){
            return false;
        }
        mMopubBanner = new MoPubView(mContext);
        String userKeywords = getUserKeywordsFromPref(mngPreference);
        if(userKeywords != null){
            mMopubBanner.setUserDataKeywords(userKeywords);
        }
        if(mngPreference.getLocation() != null) {
            mMopubBanner.setLocation(mngPreference.getLocation());
        }
        // initFrame also sets mPreferredHeightDP, which onBannerLoaded later passes to
        // bannerDidLoad.
        mMopubBanner.setLayoutParams(initFrame(frame));
        mMopubBanner.setAdUnitId(mMopubId);
        mMopubBanner.setBannerAdListener(getBannerListener());
        // The timer starts before loadAd, so it covers the whole request.
        scheduleTimer(mTimeOut);
        mMopubBanner.loadAd();
        return true;
    }

    /**
     * Returns pixel layout params for the banner and records its height in dp. A forced size wins
     * when both of its dimensions are non-zero. Otherwise the standard sizes are tried in array
     * order, and the first whose width and height both fit inside the requested frame is used.
     * When none fits, the requested frame itself is used.
     */
    private ViewGroup.LayoutParams initFrame(MNGFrame mngFrame){
        if(mForceSizeFrame == null || mForceSizeFrame.getWidth() == 0 || mForceSizeFrame.getHeight() == 0) {
            // Use the largest standard size that fits, or the requested frame if none fits
            MNGFrame frame = mngFrame;
            MNGFrame[] frames = new MNGFrame[]{MNGAdSize.MNG_MEDIUM_RECTANGLE, MNGAdSize.MNG_LEADERBOARD,
                    MNGAdSize.MNG_FULL_BANNER, MNGAdSize.MNG_LARGE_BANNER, MNGAdSize.MNG_BANNER};

            for (MNGFrame f : frames) {
                if (f.getWidth() <= mngFrame.getWidth() && f.getHeight() <= mngFrame.getHeight()) {
                    frame = f;
                    break;
                }
            }
            // mPreferredHeightDP stays in dp, while the layout params are converted to pixels with
            // MNGUtils.convertDpToPixel.
            mPreferredHeightDP = frame.getHeight();
            return new ViewGroup.LayoutParams((int) MNGUtils.convertDpToPixel(frame.getWidth(), mContext),
                    (int) MNGUtils.convertDpToPixel(frame.getHeight(), mContext));
        }else{
            mPreferredHeightDP = mForceSizeFrame.getHeight();
            return new ViewGroup.LayoutParams((int) MNGUtils.convertDpToPixel(mForceSizeFrame.getWidth(), mContext),
                    (int) MNGUtils.convertDpToPixel(mForceSizeFrame.getHeight(), mContext));
        }
    }


    /**
     * Returns null when age is -1 and gender is neither female nor male; for age 30 and female it
     * returns "m_age:30,m_gender:f".
     */
    private String getUserKeywordsFromPref(MNGPreference mngPreference) {
        String keyword = null;
        if (mngPreference.getAge() != -1) {
            keyword = addKeywordFormat(keyword, KEY_AGE, String.valueOf(mngPreference.getAge()));
        }

        if (mngPreference.getGender() == MNGGender.MNGGenderFemale) {
            keyword = addKeywordFormat(keyword, KEY_SEX, KEY_SEX_F);
        }

        if (mngPreference.getGender() == MNGGender.MNGGenderMale) {
            keyword = addKeywordFormat(keyword, KEY_SEX, KEY_SEX_M);
        }

        return keyword;
    }

    /**
     * A null or empty accumulator starts a new string, so the first pair gets no leading comma.
     */
    private String addKeywordFormat(String keywords, String key, String value) {
        if (keywords != null && !keywords.isEmpty()) {
            return keywords + "," + key + ":" + value;
        } else {
            return key + ":" + value;
        }
    }

    private boolean isValidId() {
        return (mMopubId != null && !mMopubId.isEmpty());
    }

    private MoPubView.BannerAdListener getBannerListener() {
        return new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                // Reports the dp height fixed by initFrame, not a size measured from the loaded
                // view.
                bannerDidLoad(banner, mPreferredHeightDP);
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // The MoPub error code is wrapped in a plain Exception whose message is the code's
                // toString; the interstitial and rewarded listeners do the same.
                bannerDidFail(new Exception(errorCode.toString()));
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                onAdClicked();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        };
    }

    @Override
    public boolean createInterstitial(MNGPreference mngPreference, boolean isVideo) {
        // MoPubInterstitial is built with an Activity, so a non-Activity context makes this return
        // false before any load.
        if (!isValidId() || !(mContext instanceof Activity)) {
            return false;
        }
        if (!MoPub.isSdkInitialized()){
            return false;
        }
        // Each call creates a new interstitial and replaces the field, so isInterstitialReady and
        // displayInterstitial act on the latest one.
        mMoPubInterstitial = new MoPubInterstitial((Activity) mContext, mMopubId);
        String keywords = getUserKeywordsFromPref(mngPreference);
        if(keywords != null){
            mMoPubInterstitial.setUserDataKeywords(keywords);
        }
        mMoPubInterstitial.setInterstitialAdListener(getInterstitialListener());
        scheduleTimer(mTimeOut);
        mMoPubInterstitial.load();

        return true;
    }

    private MoPubInterstitial.InterstitialAdListener getInterstitialListener() {
        return new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                interstitialDidLoad();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                interstitialDidFail(new Exception(errorCode.toString()));
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                onAdClicked();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                // Dismissal is the only interstitial event after load that reaches the base class,
                // apart from clicks; onInterstitialShown reports nothing.
                interstitialDisappear();
            }
        };
    }

    @Override
    public boolean displayInterstitial() {
        // Showing is gated on readiness, so a call before the load succeeds, or after
        // releaseMemory, returns false.
        if (isInterstitialReady()) {
            mMoPubInterstitial.show();
            return true;
        }

        return false;
    }

    @Override
    public boolean isInterstitialReady() {
        // The null check covers both the not-yet-created state and the state after releaseMemory.
        return mMoPubInterstitial != null && mMoPubInterstitial.isReady();
    }

    /**
     * Rewarded video uses static MoPub calls keyed by the ad unit id instead of an instance field,
     * so releaseMemory has no rewarded object to release.
     */
    @Override
    public boolean createRewardedVideo(MNGPreference mngPreference) {
        if (!isValidId() || !(mContext instanceof Activity)) {
            return false;
        }
        if (!MoPub.isSdkInitialized()){
            return false;
        }
        // The manager is initialized with the Activity before the listener is set and the video is
        // requested.
        MoPubRewardedVideoManager.init((Activity) mContext);
        // The listener is registered through a static call, not on an instance.
        MoPubRewardedVideos.setRewardedVideoListener(getRewardedVideoListener());
        scheduleTimer(mTimeOut);
        // Both branches pass null custom data and the same keywords; they differ only in whether a
        // location is attached.
        if(mngPreference.getLocation() != null) {
            MoPubRewardedVideos.loadRewardedVideo(mMopubId, new MoPubRewardedVideoManager.RequestParameters(null, getUserKeywordsFromPref(mngPreference), mngPreference.getLocation()));
        }else {
            MoPubRewardedVideos.loadRewardedVideo(mMopubId, new MoPubRewardedVideoManager.RequestParameters(null, getUserKeywordsFromPref(mngPreference)));
        }
        return true;
    }

    private MoPubRewardedVideoListener getRewardedVideoListener() {
        return new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                rewardedVideoLoaded();
            }

            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                rewardedVideoError(new Exception(errorCode.toString()));
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                rewardedVideoAppeared();
            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                // Playback errors and load failures both go to rewardedVideoError, so the base
                // class gets the same callback for either.
                rewardedVideoError(new Exception(errorCode.toString()));
            }

            @Override
            public void onRewardedVideoClicked(String adUnitId) {
                rewardedVideoClicked();
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                rewardedVideoClosed();
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                // The reward label and amount are copied into MAdvertiseVideoReward; the set of ad
                // unit ids is not used.
                rewardedVideoCompleted(new MAdvertiseVideoReward(reward.getLabel(), reward.getAmount()));
            }
        };
    }

    /**
     * Readiness is looked up by ad unit id rather than on an object held by this adapter.
     */
    @Override
    public boolean isRewardedVideoReady() {
        return MoPubRewardedVideos.hasRewardedVideo(mMopubId);
    }

    @Override
    public boolean showRewardedVideo() {
        if (isRewardedVideoReady()) {
            MoPubRewardedVideos.showRewardedVideo(mMopubId);
            return true;
        }

        return false;
    }

    /*
     * Native
     */

    @Override
    public boolean createNative(MNGPreference mngPreference, boolean isStream) {
        // Returns false for an empty id, a non-Activity context or an SDK that is not ready;
        // otherwise the result arrives through createMoPubNativeNetworkListener.
        if (!isValidId() || !(mContext instanceof Activity)){
            return false;
        }
        if (!MoPub.isSdkInitialized()){
            return false;
        }
        // A null preference is replaced by a default one so that initRequestParameters can read
        // it; in that case the ad choice position is left unchanged.
        if(mngPreference != null) {
            setAdChoicePosition(mngPreference.getAdChoicePosition());
        } else {
            mngPreference = new MNGPreference();
        }
        // Kept in a field because onNativeLoad attaches it to the NativeAd later.
        mMoPubNativeEventListener = new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) { }

            @Override
            public void onClick(View view) {
                onAdClicked();
            }
        };

        final MoPubNative.MoPubNativeNetworkListener mopubNativeNetworkListener = createMoPubNativeNetworkListener();
        final MoPubNative moPubNative = new MoPubNative(mContext, mMopubId, mopubNativeNetworkListener);

        // The binder is built with layout id 0 and no view ids; the adapter fills its own views in
        // registerViewForInteraction from the assets copied in buildNativeObject.
        ViewBinder viewBinder = new ViewBinder.Builder(0).build();

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        scheduleTimer(mTimeOut);
        moPubNative.makeRequest(initRequestParameters(mngPreference));

        return true;
    }

    /**
     * Both branches request the same keywords and assets; the only difference is whether a
     * location is attached.
     */
    private RequestParameters initRequestParameters(MNGPreference mngPreference){
        if(mngPreference.getLocation() != null) {
            return new RequestParameters.Builder().userDataKeywords(getUserKeywordsFromPref(mngPreference))
                    .location(mngPreference.getLocation())
                    .desiredAssets(getAssetsSet())
                    .build();
        } else {
            return new RequestParameters.Builder().userDataKeywords(getUserKeywordsFromPref(mngPreference))
                    .desiredAssets(getAssetsSet())
                    .build();
        }
    }

    /**
     * Each requested asset matches one field that buildNativeObject copies into MNGNativeObject,
     * with TEXT becoming the body.
     */
    private EnumSet<RequestParameters.NativeAdAsset> getAssetsSet(){
        return EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.STAR_RATING,
                RequestParameters.NativeAdAsset.ICON_IMAGE);
    }

    private MoPubNative.MoPubNativeNetworkListener createMoPubNativeNetworkListener(){
        return new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Attaching the listener here is what routes clicks on the native ad to
                // onAdClicked.
                nativeAd.setMoPubNativeEventListener(mMoPubNativeEventListener);
                BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
                // Only StaticNativeAd is supported; any other BaseNativeAd subtype is reported as
                // a failure and is not kept.
                if(baseNativeAd instanceof StaticNativeAd) {
                    mStaticNativeAd = (StaticNativeAd) baseNativeAd;
                    buildNativeObject();
                    nativeObjectDidLoad(mMNGNativeObject);
                }else{
                    nativeObjectDidFail(new Exception("Error fetching assets."));
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                nativeObjectDidFail(new Exception("Error code: " + errorCode));
            }
        };
    }

    /**
     * Creates a fresh MNGNativeObject on each call and copies only the non-null assets from
     * mStaticNativeAd, leaving the absent ones unset.
     */
    private void buildNativeObject(){
        mMNGNativeObject = new MNGNativeObject(mContext, this);

        if(mStaticNativeAd != null){
            if(mStaticNativeAd.getTitle() != null){
                mMNGNativeObject.setTitle(mStaticNativeAd.getTitle());
            }
            if(mStaticNativeAd.getMainImageUrl() != null){
                mMNGNativeObject.setAdCoverImageUrl(mStaticNativeAd.getMainImageUrl());
            }
            if(mStaticNativeAd.getIconImageUrl() != null){
                mMNGNativeObject.setAdIconUrl(mStaticNativeAd.getIconImageUrl());
            }
            if(mStaticNativeAd.getCallToAction() != null){
                mMNGNativeObject.setCallToAction(mStaticNativeAd.getCallToAction());
            }
            if(mStaticNativeAd.getText() != null){
                mMNGNativeObject.setBody(mStaticNativeAd.getText());
            }
            if(mStaticNativeAd.getStarRating() != null){
                mMNGNativeObject.setStarRating(mStaticNativeAd.getStarRating());
            }

            // The view returned by MNGNativeObject.getBadge is rendered to a bitmap and stored as
            // the badge.
            mMNGNativeObject.setBadge(MNGUtils.getBitmapFromView(MNGNativeObject.getBadge(mContext)));
        }
    }


    /*
     * Memory management
     */

    @Override
    public void releaseMemory() {
        // Each MoPub object is destroyed and its field nulled, so afterwards isInterstitialReady
        // returns false and setupAdChoice uses the default icon.
        if (mMopubBanner != null) {
            mMopubBanner.destroy();
            mMopubBanner = null;
        }
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
        // clear is called on the view that was passed to prepare, before the ad itself is
        // destroyed.
        if (mStaticNativeAd != null) {
            if (mNativeClickView != null) {
                mStaticNativeAd.clear(mNativeClickView);
            }
            mNativeClickView = null;
            mStaticNativeAd.destroy();
            mStaticNativeAd = null;
        }

        if (mMNGNativeObject != null) {
            mMNGNativeObject.destroy();
            mMNGNativeObject = null;
        }

        // The listener is dropped as well; createNative builds a new one.
        mMoPubNativeEventListener = null;

        // Base cleanup runs last, after every object held here has been released.
        super.releaseMemory();
    }

    /**
     * Fills the caller's views from the loaded native ad in a fixed order: icon, then cover, then
     * click handling, then the privacy icon. Null views are skipped.
     */
    @Override
    public void registerViewForInteraction(MAdvertiseNativeContainer nativeView, ViewGroup adCoverView, ImageView adIcon, View clickableView) {
        displayIcon(adIcon);
        displayMedia(adCoverView);
        registerView(clickableView);
        initAdChoiceView(nativeView);
    }

    private void initAdChoiceView(MAdvertiseNativeContainer nativeView){
        if(nativeView != null){
            nativeView.resetContainer();
            setupAdChoice(nativeView);
        }
    }

    private void displayMedia(ViewGroup adCoverView){
        if(adCoverView != null && mMNGNativeObject != null){
            mMNGNativeObject.displayCover(adCoverView);
        }
    }

    /**
     * With no icon URL, displayIconEmpty is used instead, so the icon view is still handled.
     */
    private void displayIcon(ImageView adIcon){
        if(adIcon != null && mMNGNativeObject != null){
            if(mMNGNativeObject.getAdIconUrl() != null) {
                mMNGNativeObject.displayIcon(adIcon, mMNGNativeObject.getAdIconUrl());
            } else{
                mMNGNativeObject.displayIconEmpty(adIcon);
            }
        }
    }

    /**
     * The field is set even when the view is null, so releaseMemory never clears a view left from
     * an earlier registration.
     */
    private void registerView(View clickableView){
        mNativeClickView = clickableView;
        if(mNativeClickView != null && mStaticNativeAd != null){
            mStaticNativeAd.prepare(mNativeClickView);
            // This listener is installed after prepare. A click reaches handleClick only while the
            // ad exists and has a destination URL, so clicks after releaseMemory do nothing.
            mNativeClickView.setOnClickListener(v -> {
                if (mStaticNativeAd != null && mStaticNativeAd.getClickDestinationUrl() != null) {
                    mStaticNativeAd.handleClick(v);
                }
            });
        }
    }

    /**
     * Builds a square privacy icon of DEFAULT_MOPUB_PRIVACY_ICON_SIZE_DP and adds it to the
     * container at the position from getAdChoicePosition.
     */
    private void setupAdChoice(MAdvertiseNativeContainer container) {
        ImageView privacyInformationIconImageView = new ImageView(mContext);
        privacyInformationIconImageView.setLayoutParams(new ViewGroup.LayoutParams((int) MNGUtils.convertDpToPixel(DEFAULT_MOPUB_PRIVACY_ICON_SIZE_DP, mContext),(int) MNGUtils.convertDpToPixel(DEFAULT_MOPUB_PRIVACY_ICON_SIZE_DP, mContext)));

        // Falls back to the bundled MoPub privacy drawable when there is no ad, no native object
        // or no icon URL; otherwise the native object loads the icon from the ad's URL.
        if (mStaticNativeAd == null ||  mMNGNativeObject == null || mStaticNativeAd.getPrivacyInformationIconImageUrl() == null) {
            privacyInformationIconImageView.setImageDrawable(Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(mContext));
        } else {
            mMNGNativeObject.displayAdChoice(privacyInformationIconImageView, mStaticNativeAd.getPrivacyInformationIconImageUrl());
        }

        // The checks run at click time, so the icon does nothing once releaseMemory has nulled the
        // ad, or when the ad has no click-through URL.
        privacyInformationIconImageView.setOnClickListener(v -> {
            if (mStaticNativeAd == null || mStaticNativeAd.getPrivacyInformationIconClickThroughUrl() == null || mContext == null) {
                return;
            }


            // The handler is limited to the listed URL actions when it opens the privacy
            // click-through URL.
            final UrlHandler urlHandler = new UrlHandler.Builder()
                    .withSupportedUrlActions(
                            UrlAction.IGNORE_ABOUT_SCHEME,
                            UrlAction.OPEN_NATIVE_BROWSER,
                            UrlAction.OPEN_IN_APP_BROWSER,
                            UrlAction.HANDLE_SHARE_TWEET,
                            UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK,
                            UrlAction.FOLLOW_DEEP_LINK)
                    .build();

            urlHandler.handleUrl(mContext, mStaticNativeAd.getPrivacyInformationIconClickThroughUrl());
        });
        // The position comes from setAdChoicePosition in createNative; it keeps its earlier value
        // when createNative got no preference.
        container.addAdChoice(privacyInformationIconImageView, getAdChoicePosition());
    }
}
