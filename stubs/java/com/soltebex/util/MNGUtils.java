/* Stand-in for the SolteBex ad SDK (not served by any registry here): helpers. Consent is read from the IAB TCF vendor string in the default preferences. */
package com.soltebex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

public class MNGUtils {

    /** A vendor is enabled once a consent string is stored and does not list it as refused. */
    public static boolean vendorEnabled(Context context, String vendor) {
        String consent = PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "");
        return !consent.isEmpty() && !consent.contains("-" + vendor);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
