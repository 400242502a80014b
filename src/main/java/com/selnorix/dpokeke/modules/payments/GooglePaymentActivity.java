/*
 * Sells server-defined in-app products through Google Play billing. populateData posts to
 * mobile/productList and fills parallel name and SKU lists, then builds the inventory and purchase
 * listeners and starts billing setup. A successful setup queries the inventory for those SKUs,
 * collects prices, consumes any purchases already owned and then shows the list. Tapping a row
 * launches the purchase flow; the finished purchase is sent to mobile/verifyPurchase, consumed,
 * and the user is forwarded to a service or group payment screen depending on which id came in the
 * intent. onActivityResult passes the Play result back to the helper, which is what fires the
 * purchase listener.
 */
package com.selnorix.dpokeke.modules.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePaymentActivity extends BaseActivity {
    String TAG = "InAppBillingDebug";
    IabHelper mHelper;
    /**
     * Request code given to launchPurchaseFlow; the helper's handleActivityResult uses it to
     * recognise its own result in onActivityResult.
     */
    int RC_REQUEST = 10001;
    private ListView lvProductList;
    private TextView tvNoProducts;
    /**
     * Filled in server order, so index i here, in productList and in listPositions all describe
     * the same product.
     */
    private ArrayList<String> skuList = new ArrayList<>();
    private String getProductsMethod = "mobile/productList";
    /**
     * Row position to SKU, keyed 0..n-1 in server order; row 1 resolves to the second product's
     * sku.
     */
    private Map<Integer, String> listPositions = new HashMap<>();
    private ArrayList<String> productList = new ArrayList<String>();
    /**
     * Filled only after the inventory query, in skuList order; the adapter reads it by the same
     * row index as productList.
     */
    private ArrayList<String> pricesList = new ArrayList<String>();
    private String serviceGid = "";
    private String groupGid = "";
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // service_gid wins: group_gid is read only when service_gid is absent, so at most one of
        // the two ids is non-empty.
        if (getIntent().getStringExtra("service_gid") != null)
            serviceGid = getIntent().getStringExtra("service_gid");
        else if (getIntent().getStringExtra("group_gid") != null)
            groupGid = getIntent().getStringExtra("group_gid");
        lvProductList = (ListView)findViewById(R.id.lvProductList);
        tvNoProducts = (TextView)findViewById(R.id.tvNoProducts);
        // Public key the helper uses to check purchase signatures.
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Billing setup is deferred until the product list arrives, because the inventory query
        // needs the SKUs.
        populateData();
    }

    private void populateData() {
        RequestParams parameter = new RequestParams();
        ApiClient.getInstance().post(getProductsMethod, parameter, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if ( GooglePaymentActivity.this != null ) {
                    // Expects "data" to be a list of maps, each with "name" and "sku".
                    ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) response.get("data");
                    Log.d (TAG, "List = " + list );
                    // A missing or empty list shows the no-products text and never starts billing
                    // setup.
                    if ( list != null && list.size() != 0 ) {
                        int i=0;
                        for ( Map<String, Object> product : list) {
                            String productName = (String) product.get("name");
                            String productSku = (String) product.get("sku");
                            skuList.add(productSku);
                            productList.add(productName);
                            listPositions.put(i, productSku);
                            i++;
                        }
                        // Both listeners must exist before setup, since the setup callback passes
                        // mGotInventoryListener to the query and a later tap passes
                        // mPurchaseFinishedListener.
                        getInventoryListener();
                        getPurchaseFinishedListener();
                        startingSetup();
                    }
                    else {
                        lvProductList.setVisibility(View.GONE);
                        tvNoProducts.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                if ( GooglePaymentActivity.this != null ) {
                    showMessage("Error");
                }
            }
        });
    }

    private void startingSetup() {
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Toast.makeText(getBaseContext(), "Problem setting up in-app billing: " + result, Toast.LENGTH_LONG).show();
                    return;
                }
                if (mHelper == null) return;

                Log.d(TAG, "Setup successful. Querying inventory.");
                // Passing true asks for SKU details as well, which is where the prices read in the
                // inventory listener come from.
                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
            }
        });
    }

    private void getPurchaseFinishedListener() {
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                if (mHelper == null) return;

                if (result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);
                    return;
                }

                Log.d(TAG, "Purchase successful. = " + purchase.getSku());
                RequestParams params =  new RequestParams();
                params.put("packageName", purchase.getPackageName());
                params.put("productId", purchase.getSku());
                params.put("purchaseToken", purchase.getToken());
                ApiClient.getInstance().post("mobile/verifyPurchase", params, new ApiResponseHandler() {
                   @Override
                   public void onSuccess(Map<String, Object> response) {
                        if (GooglePaymentActivity.this != null) {
                            Log.d(TAG, "Verification successfull response = " + response);
                            Map<String, Object> data = (Map) response.get("data");
                            // When a service or group id is present the activity is about to open
                            // another screen, so the messages are queued in Messages rather than
                            // shown here.
                            if ((!serviceGid.equals("") || !groupGid.equals("")) && data != null && data.containsKey("message")) {
                                Messages.getInstance().add(data.get("message").toString());
                                Messages.getInstance().add(LanguagePages.getInstance().get("text_funds_received", "Funds will be received for a few seconds!"));
                            }
                            else if (data != null && data.containsKey("message")) {
                                showMessage(data.get("message").toString());
                            }
                            else
                                showMessage("Error!");
                            // Consuming lets the same product be bought again, since Google Play
                            // refuses to sell an owned managed item twice.
                            if (purchase != null) {
                                ArrayList<Purchase> purchases = new ArrayList<>();
                                purchases.add(purchase);
                                consumePurchases(purchases);
                            }
                            // Same precedence as onCreate: a service id leads to the services
                            // payment screen, otherwise a group id leads to the group screen.
                            if ( !serviceGid.equals("")) {
                                Bundle data2 = new Bundle();
                                data2.putString("service_gid", serviceGid);
                                Base.getInstance().startModuleActivity("services", "PaymentActivity", data2);
                            }
                            else if (!groupGid.equals("")) {
                                Bundle data2 = new Bundle();
                                data2.putString("group_gid", groupGid);
                                Base.getInstance().startModuleActivity("users_payments", "GroupActivity", data2);
                            }
                        }
                   }

                   @Override
                   public void onFailure(Map<String, Object> response) {
                       if (GooglePaymentActivity.this != null) {
                           showMessage("Error! Failure Response.");
                           Log.d(TAG, "Verification failure response = " + response);
                       }
                   }
                });
            }
        };
    }

    private void getInventoryListener() {
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");

                if (mHelper == null) return;
                if (result.isFailure()) {
                    Toast.makeText(GooglePaymentActivity.this,"Failed to query inventory: " + result, Toast.LENGTH_LONG).show();
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");
                ArrayList<Purchase> purchases = new ArrayList<Purchase>();
                // For each SKU, records its price and gathers any purchase the account still owns.
                for (String sku : skuList) {
                    Purchase skuPurchase = inventory.getPurchase(sku);
                    Log.d(TAG, "Purchase for " + sku + " = " + skuPurchase);
                    try {
                        String price = inventory.getSkuDetails(sku).getPrice();
                        pricesList.add(price);
                        Log.d(TAG, "Purchase price = " + price);
                    }
                    catch(Exception e) {
                        // A SKU whose details cannot be read adds no price.
                        Base.crashReport(e, 8);
                    }
                    if ( skuPurchase != null )
                        purchases.add(skuPurchase);
                }
                // Owned purchases are consumed first and the list is then shown from the consume
                // callback, so setListAdapter runs once on either path.
                if ( purchases.size() > 0 )
                    consumePurchases(purchases);
                else
                    setListAdapter();
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        };
    }

    private void setListAdapter() {
        PurchaseListAdapter adapter = new PurchaseListAdapter(this, productList, pricesList);
        lvProductList.setAdapter(adapter);
        lvProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Looks up the SKU for the tapped row through listPositions.
                String sku = listPositions.get(position);
                mHelper.launchPurchaseFlow(GooglePaymentActivity.this, sku, RC_REQUEST, mPurchaseFinishedListener);
            }
        });
        lvProductList.setVisibility(View.VISIBLE);
    }

    private void consumePurchases(List<Purchase> purchases) {
        mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                for ( Purchase purchase : purchases)
                    Log.d(TAG, "Consume " + purchase.getSku() + " is success!");
                // The list is (re)built only after consumption completes.
                setListAdapter();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper returns false for request codes it did not start, leaving those to the base
        // activity.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Row count comes from names; each row's price is read from prices at the same position.
     */
    public class PurchaseListAdapter extends ArrayAdapter<String> {
        private final Context context;
        private ArrayList<String> names;
        private ArrayList<String> prices;

        public PurchaseListAdapter(Context context, ArrayList<String> names, ArrayList<String> prices) {
            super(context, R.layout.purchase_item, names);
            this.context = context;
            this.names = names;
            this.prices = prices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.purchase_item, parent, false);

            TextView tvName = (TextView) rowView.findViewById(R.id.purchase_name);
            tvName.setText(names.get(position));

            TextView tvPrice = (TextView) rowView.findViewById(R.id.purchase_price);
            // Price text uses the Roboto font loaded from assets on every row.
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
            tvPrice.setTypeface(typeFace);
            tvPrice.setText(prices.get(position));

            return rowView;
        }
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.google_payments;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // Texts come from the language pages, falling back to the activity title and the
        // noProducts string.
        getSupportActionBar().setTitle(languagePages.get("sett_product_list", getTitle().toString()));
        tvNoProducts.setText(languagePages.get("text_no_products", getString(R.string.noProducts)));
        return languagePages;
    }
}
