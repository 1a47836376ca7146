/* Stand-in for the SolteBex ad SDK (not served by any registry here): the standard ad sizes, in dp. */
package com.soltebex.util;

public class MNGAdSize {
    public static final MNGFrame MNG_BANNER = new MNGFrame(320, 50);
    public static final MNGFrame MNG_LARGE_BANNER = new MNGFrame(320, 100);
    public static final MNGFrame MNG_FULL_BANNER = new MNGFrame(468, 60);
    public static final MNGFrame MNG_LEADERBOARD = new MNGFrame(728, 90);
    public static final MNGFrame MNG_MEDIUM_RECTANGLE = new MNGFrame(300, 250);
    /** As wide as the screen; 0 stands for "match the container". */
    public static final MNGFrame MNG_DYNAMIC_BANNER = new MNGFrame(0, 50);
}
