// Stand-in for the Google Play in-app billing helper (not served), a billing service that answers unpaid: the outcome of a billing call.
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final boolean success;
    private final String message;

    IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
