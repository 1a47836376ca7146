/* Stand-in for the SolteBex ad SDK (not served by any registry here): banner refresh callbacks. */
package com.soltebex.listener;

public interface MNGRefreshListener {
    void onRefreshSucceed();

    void onRefreshFailed(Exception e);
}
