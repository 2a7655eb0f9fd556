// Stand-in for Google Play services (an ad service that is not available here): only the
// members that SdkUtils calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
