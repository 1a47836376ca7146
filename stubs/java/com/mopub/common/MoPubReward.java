/* Stand-in for the MoPub SDK (no longer served by any registry): the reward of a rewarded video. */
package com.mopub.common;

public class MoPubReward {
    private final String mLabel;
    private final int mAmount;

    public MoPubReward(String label, int amount) {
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
