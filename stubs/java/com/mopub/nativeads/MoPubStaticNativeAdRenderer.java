/* Stand-in for the MoPub SDK (no longer served by any registry): the renderer of static native ads. */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
}
