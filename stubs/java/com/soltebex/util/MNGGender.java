/* Stand-in for the SolteBex ad SDK (not served by any registry here): the user's gender for targeting. */
package com.soltebex.util;

public enum MNGGender {
    MNGGenderMale, MNGGenderFemale
}
