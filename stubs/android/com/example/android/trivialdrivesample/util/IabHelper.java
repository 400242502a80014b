// Stand-in for the Google Play in-app billing helper (not served), a billing service that answers unpaid: setup succeeds, the user owns no products, every purchase is refused and the refusal is shown as the store would show it.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Answers on the main thread, as the helper does after its service calls. */
public class IabHelper {
    static final String REFUSED = "Purchase refused: in-app billing is not available";
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."),
                        new Inventory(moreSkus == null ? new ArrayList<String>() : moreSkus));
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        main.post(new Runnable() {
            public void run() {
                if (debug) Log.d("IabHelper", REFUSED + " (" + sku + ")");
                Toast.makeText(activity, REFUSED, Toast.LENGTH_LONG).show();
                listener.onIabPurchaseFinished(new IabResult(false, REFUSED), null);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        main.post(new Runnable() {
            public void run() {
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    results.add(new IabResult(false, "Item not owned"));
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /** No purchase screen is ever started, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
