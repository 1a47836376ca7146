/* Stand-in for the SolteBex ad SDK (not served by any registry here): the view that holds a native ad and its AdChoice icon. */
package com.soltebex.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class MAdvertiseNativeContainer extends FrameLayout {
    private View mAdChoice;

    public MAdvertiseNativeContainer(Context context) {
        super(context);
    }

    /** Takes out the AdChoice icon of an earlier ad. */
    public void resetContainer() {
        if (mAdChoice != null) {
            removeView(mAdChoice);
            mAdChoice = null;
        }
    }

    /** Puts the icon in a corner: a Gravity value, top right when 0. */
    public void addAdChoice(View adChoice, int position) {
        mAdChoice = adChoice;
        LayoutParams params = new LayoutParams(adChoice.getLayoutParams());
        params.gravity = position != 0 ? position : Gravity.TOP | Gravity.END;
        addView(adChoice, params);
    }
}
