/* Stand-in for the MoPub SDK (no longer served by any registry): why a native ad failed. */
package com.mopub.nativeads;

public enum NativeErrorCode {
    EMPTY_AD_RESPONSE, NATIVE_RENDERER_CONFIGURATION_ERROR
}
