/* Stand-in for the SolteBex ad SDK (not served by any registry here): SDK initialisation callbacks. */
package com.soltebex.listener;

public interface SolteBexSDKFactoryListener {
    void onSolteBexSDKFactoryDidFinishInitializing();

    void onSolteBexSDKFactoryDidFailInitialization(Exception e);
}
