/* Stand-in for the SolteBex ad SDK (not served by any registry here): an ad size in dp. */
package com.soltebex.util;

public class MNGFrame {
    private final int mWidth;
    private final int mHeight;

    public MNGFrame(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
