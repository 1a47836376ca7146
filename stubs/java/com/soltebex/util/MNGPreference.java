/* Stand-in for the SolteBex ad SDK (not served by any registry here): targeting preferences of an ad request.
 * The app sends none, so a request is not targeted. */
package com.soltebex.util;

import android.location.Location;

public class MNGPreference {

    /** -1: the age is not known. */
    public int getAge() {
        return -1;
    }

    public MNGGender getGender() {
        return null;
    }

    public Location getLocation() {
        return null;
    }

    public int getAdChoicePosition() {
        return 0;
    }
}
