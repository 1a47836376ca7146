/* Stand-in for Google Play services (they need Google's servers and a device). */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
