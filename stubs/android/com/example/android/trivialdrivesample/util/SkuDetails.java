// Stand-in for the Google Play in-app billing helper (not served), a billing service that answers unpaid: a product as the store lists it; with no store to ask, its price is unknown.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    public String getPrice() {
        return "";
    }
}
