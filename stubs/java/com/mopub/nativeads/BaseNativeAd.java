/* Stand-in for the MoPub SDK (no longer served by any registry): the base of every kind of native ad. */
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {
    NativeAd.MoPubNativeEventListener mEventListener;

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();
}
