// Stand-in for the Google Play in-app billing helper (not served), a billing service that answers unpaid: a purchase the user owns; none is ever made here.
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private String sku;
    private String packageName;
    private String token;

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getToken() {
        return token;
    }
}
