/* Stand-in for the MoPub SDK (no longer served by any registry): bundled drawables; the privacy icon is a plain grey square. */
package com.mopub.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON(Color.GRAY);

    private final int mColor;

    Drawables(int color) {
        mColor = color;
    }

    public Drawable createDrawable(Context context) {
        return new ColorDrawable(mColor);
    }
}
