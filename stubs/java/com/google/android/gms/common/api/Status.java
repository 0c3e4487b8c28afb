// Stand-in for com.google.android.gms.common.api.Status (Google Play services): a status code, 0 being success.
package com.google.android.gms.common.api;

/**
 * Unlike Play services' Status, this holds only the code: no message or resolution.
 */
public final class Status implements Result {

    public static final Status RESULT_SUCCESS = new Status(0);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (isSuccess() ? "SUCCESS" : String.valueOf(mStatusCode)) + "}";
    }
}
