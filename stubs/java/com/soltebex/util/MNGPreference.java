/* Stand-in for the SolteBex ad SDK (not served by any registry here): targeting preferences of an ad request. */
package com.soltebex.util;

import android.location.Location;

public class MNGPreference {
    /** Unknown age. */
    private int mAge = -1;
    private MNGGender mGender;
    private Location mLocation;
    private int mAdChoicePosition;

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public MNGGender getGender() {
        return mGender;
    }

    public void setGender(MNGGender gender) {
        mGender = gender;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public int getAdChoicePosition() {
        return mAdChoicePosition;
    }
}
