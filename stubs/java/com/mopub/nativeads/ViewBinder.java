/* Stand-in for the MoPub SDK (no longer served by any registry): which layout a native ad is rendered into. */
package com.mopub.nativeads;

public class ViewBinder {
    final int mLayoutId;

    private ViewBinder(int layoutId) {
        mLayoutId = layoutId;
    }

    public static class Builder {
        private final int mLayoutId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public ViewBinder build() {
            return new ViewBinder(mLayoutId);
        }
    }
}
