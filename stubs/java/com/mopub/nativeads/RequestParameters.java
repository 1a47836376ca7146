/* Stand-in for the MoPub SDK (no longer served by any registry): what a native ad request asks for. */
package com.mopub.nativeads;

import android.location.Location;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, CALL_TO_ACTION_TEXT, STAR_RATING
    }

    /**
     * Keywords and location are kept here but never read by this stub's MoPubNative, while the SDK
     * sends them with the request.
     */
    final String mUserDataKeywords;
    final Location mLocation;
    final EnumSet<NativeAdAsset> mDesiredAssets;

    private RequestParameters(Builder builder) {
        mUserDataKeywords = builder.mUserDataKeywords;
        mLocation = builder.mLocation;
        mDesiredAssets = builder.mDesiredAssets;
    }

    public static class Builder {
        private String mUserDataKeywords;
        private Location mLocation;
        private EnumSet<NativeAdAsset> mDesiredAssets = EnumSet.allOf(NativeAdAsset.class);

        public Builder userDataKeywords(String keywords) {
            mUserDataKeywords = keywords;
            return this;
        }

        public Builder location(Location location) {
            mLocation = location;
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            mDesiredAssets = assets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
