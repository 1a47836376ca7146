/* Stand-in for the SolteBex ad SDK (not served by any registry here): a native ad's assets, shown in the app's own views. */
package com.soltebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltebex.listener.MNGNativeObjectListener;

public class MNGNativeObject {
    private final Context mContext;
    private MNGNativeObjectListener mListener;
    private String mTitle;
    private String mBody;
    private String mCallToAction;
    private String mAdCoverImageUrl;
    private String mAdIconUrl;
    private Double mStarRating;
    private Bitmap mBadge;

    public MNGNativeObject(Context context, MNGNativeObjectListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** The "Ad" badge drawn on native ads. */
    public static View getBadge(Context context) {
        TextView badge = new TextView(context);
        badge.setText("Ad");
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.rgb(255, 140, 0));
        return badge;
    }

    public void displayCover(ViewGroup adCoverView) {
        ImageView cover = new ImageView(mContext);
        cover.setImageURI(mAdCoverImageUrl == null ? null : Uri.parse(mAdCoverImageUrl));
        adCoverView.removeAllViews();
        adCoverView.addView(cover);
    }

    public void displayIcon(ImageView icon, String url) {
        icon.setImageURI(Uri.parse(url));
    }

    public void displayIconEmpty(ImageView icon) {
        icon.setImageDrawable(null);
    }

    public void displayAdChoice(ImageView icon, String url) {
        icon.setImageURI(Uri.parse(url));
    }

    public void destroy() {
        mListener = null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public void setCallToAction(String callToAction) {
        mCallToAction = callToAction;
    }

    public void setAdCoverImageUrl(String url) {
        mAdCoverImageUrl = url;
    }

    public String getAdIconUrl() {
        return mAdIconUrl;
    }

    public void setAdIconUrl(String url) {
        mAdIconUrl = url;
    }

    public void setStarRating(Double starRating) {
        mStarRating = starRating;
    }

    public Bitmap getBadge() {
        return mBadge;
    }

    public void setBadge(Bitmap badge) {
        mBadge = badge;
    }
}
