/* Stand-in for the SolteBex ad SDK (not served by any registry here): interstitial callbacks. */
package com.soltebex.listener;

public interface MNGInterstitialListener {
    void interstitialDidLoad();

    void interstitialDidFail(Exception e);

    void interstitialDidShown();

    void interstitialDisappear();
}
