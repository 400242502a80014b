// Stand-in for the Google Play in-app billing helper (not served), a billing service that answers unpaid: what the user owns (nothing) and the details of the products asked about.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> details = new HashMap<>();

    Inventory(List<String> skus) {
        for (String sku : skus) {
            details.put(sku, new SkuDetails());
        }
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
