// Stand-in for Google Play services' ConnectionResult: the type that OnConnectionFailedListener receives; the stand-in client never fails, so nothing creates one.
package com.google.android.gms.common;

public class ConnectionResult {
}
