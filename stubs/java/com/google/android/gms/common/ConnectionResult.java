// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the outcome of a failed
// connection. The in-process data layer never fails to connect, so only its text is used.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
