/* Stand-in for the SolteBex ad SDK (not served by any registry here): the reward of a rewarded video. */
package com.soltebex.models;

public class MAdvertiseVideoReward {
    private final String mLabel;
    private final int mAmount;

    public MAdvertiseVideoReward(String label, int amount) {
        mLabel = label;
        mAmount = amount;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
