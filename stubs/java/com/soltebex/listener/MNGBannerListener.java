/* Stand-in for the SolteBex ad SDK (not served by any registry here): banner callbacks. */
package com.soltebex.listener;

import android.view.View;

import com.soltebex.util.MNGFrame;

public interface MNGBannerListener {
    void bannerDidLoad(View bannerView, int preferredHeightDP);

    void bannerDidFail(Exception e);

    void bannerResize(MNGFrame frame);
}
