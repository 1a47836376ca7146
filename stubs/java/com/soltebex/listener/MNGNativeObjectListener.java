/* Stand-in for the SolteBex ad SDK (not served by any registry here): what a native ad's adapter does with the app's views. */
package com.soltebex.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.views.MAdvertiseNativeContainer;

public interface MNGNativeObjectListener {
    void registerViewForInteraction(MAdvertiseNativeContainer nativeView, ViewGroup adCoverView, ImageView adIcon, View clickableView);
}
