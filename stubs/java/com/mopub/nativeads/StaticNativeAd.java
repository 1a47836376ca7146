/* Stand-in for the MoPub SDK (no longer served by any registry): a native ad made of a title, a text, images and a call to action.
 * Preparing a view counts an impression; a click opens the destination in the browser. */
package com.mopub.nativeads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class StaticNativeAd extends BaseNativeAd {
    private String mTitle;
    private String mText;
    private String mMainImageUrl;
    private String mIconImageUrl;
    private String mCallToAction;
    private Double mStarRating;
    private String mClickDestinationUrl;
    private String mPrivacyInformationIconImageUrl;
    private String mPrivacyInformationIconClickThroughUrl;

    StaticNativeAd(String title, String text, String mainImageUrl, String iconImageUrl, String callToAction,
                   Double starRating, String clickDestinationUrl) {
        mTitle = title;
        mText = text;
        mMainImageUrl = mainImageUrl;
        mIconImageUrl = iconImageUrl;
        mCallToAction = callToAction;
        mStarRating = starRating;
        mClickDestinationUrl = clickDestinationUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getMainImageUrl() {
        return mMainImageUrl;
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public Double getStarRating() {
        return mStarRating;
    }

    public String getClickDestinationUrl() {
        return mClickDestinationUrl;
    }

    /**
     * In this stub nothing ever sets the two privacy-information fields, so this getter and the
     * next always return null. In the MoPub SDK, the loaded ad fills these fields.
     */
    public String getPrivacyInformationIconImageUrl() {
        return mPrivacyInformationIconImageUrl;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return mPrivacyInformationIconClickThroughUrl;
    }

    @Override
    public void prepare(View view) {
        if (mEventListener != null) {
            mEventListener.onImpression(view);
        }
    }

    public void handleClick(View view) {
        if (mEventListener != null) {
            mEventListener.onClick(view);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickDestinationUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }

    @Override
    public void clear(View view) {
        view.setOnClickListener(null);
    }

    @Override
    public void destroy() {
        mEventListener = null;
    }
}
