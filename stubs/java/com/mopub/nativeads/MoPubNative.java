/* Stand-in for the MoPub SDK (no longer served by any registry): a native ad request. Every request with a renderer is filled with a placeholder static ad. */
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {
    private static final String PLACEHOLDER_IMAGE = "android.resource://android/" + android.R.drawable.ic_menu_gallery;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private final MoPubNativeNetworkListener mListener;
    private MoPubStaticNativeAdRenderer mRenderer;

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        mRenderer = renderer;
    }

    private static boolean wants(RequestParameters parameters, RequestParameters.NativeAdAsset asset) {
        return parameters == null || parameters.mDesiredAssets.contains(asset);
    }

    /**
     * No server is asked here. Every request with an ad unit id and a renderer gets the same fixed
     * assets, a fixed landing URL and a 4.0 star rating.
     */
    public void makeRequest(final RequestParameters parameters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onNativeFail(NativeErrorCode.EMPTY_AD_RESPONSE);
                } else if (mRenderer == null) {
                    mListener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
                } else {
                    mListener.onNativeLoad(new NativeAd(new StaticNativeAd(
                            wants(parameters, RequestParameters.NativeAdAsset.TITLE) ? "Ad" : null,
                            wants(parameters, RequestParameters.NativeAdAsset.TEXT) ? "A placeholder ad" : null,
                            wants(parameters, RequestParameters.NativeAdAsset.MAIN_IMAGE) ? PLACEHOLDER_IMAGE : null,
                            wants(parameters, RequestParameters.NativeAdAsset.ICON_IMAGE) ? PLACEHOLDER_IMAGE : null,
                            wants(parameters, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT) ? "Open" : null,
                            wants(parameters, RequestParameters.NativeAdAsset.STAR_RATING) ? 4.0 : null,
                            "https://ads.example/landing")));
                }
            }
        });
    }
}
