/* Stand-in for the MoPub SDK (no longer served by any registry): the SDK's configuration. */
package com.mopub.common;

public class SdkConfiguration {
    private final String mAdUnitId;

    private SdkConfiguration(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static class Builder {
        private final String mAdUnitId;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(mAdUnitId);
        }
    }
}
