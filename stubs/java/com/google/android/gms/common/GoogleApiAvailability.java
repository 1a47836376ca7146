/* Stand-in for Google Play services (they need Google's servers and a device): the stand-ins
 * beside it are always there, so Play services report themselves available. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
