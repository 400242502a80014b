/*
 * Lazy singleton over ApiClient for two payment calls. getCurrencies turns the response's data
 * list into Currency objects. pay posts the payment fields plus the payment system's data. Server
 * errors, success messages and transport failures are turned into PaymentsResponseHandler calls.
 */
package com.selnorix.dpokeke.modules.payments.api;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.dpokeke.modules.payments.handlers.PaymentsResponseHandler;
import com.selnorix.dpokeke.modules.payments.models.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton wrapper over ApiClient for the payments endpoints: the currencies money can be added in,
 * and a payment through a payment system.
 */
public class PaymentsApiClient {

    /**
     * Created on first getInstance call.
     */
    private static PaymentsApiClient instance;

    /**
     * Endpoint for a payment, posted through ApiClient.
     */
    private final static String payMethod = "payments/pay";

    /**
     * synchronized so that concurrent first calls share one instance.
     */
    public synchronized static PaymentsApiClient getInstance() {
        if (instance == null) {
            instance = new PaymentsApiClient();
        }
        return instance;
    }

    /**
     * payments/get_currencies: "data" is a list of currencies, each with its code under "gid".
     */
    public void getCurrencies(final PaymentsResponseHandler handler) {
        // ApiClient provides the currencies request itself; this handler only reads its response.
        ApiClient.getInstance().getCurrencies(new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // Server errors go straight to onFailure, and nothing is parsed.
                if (!error.isEmpty()) {
                    handler.onFailure(texts(error));
                } else {
                    ArrayList<Currency> currencies = new ArrayList<>();
                    try {
                        // Each entry's "gid" becomes the currency code; String.valueOf turns a
                        // missing gid into "null", not an exception.
                        for (Map<String, Object> currency : (List<Map<String, Object>>) response.get("data")) {
                            currencies.add(new Currency(String.valueOf(currency.get("gid"))));
                        }
                        // An empty list gives a successful empty array.
                        handler.onSuccess(currencies.toArray(new Currency[currencies.size()]));
                    } catch (Exception e) {
                        // A missing or wrongly typed data field is reported, and the caller gets
                        // the generic error.
                        Base.crashReport(e, 4);
                        handler.onFailure(Base.getApiError());
                    }
                }
                // The base handler runs after the result has been delivered.
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // Transport failure: only the generic API error is passed on.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Pays the amount through the payment system; data holds what the system made of the card
     * (the Stripe token). The server's success texts are handed on.
     */
    public void pay(String system, String type, float amount, String currency, HashMap<String, String> data,
                    final PaymentsResponseHandler handler) {
        // Builds the form fields that payments/pay reads.
        RequestParams params = new RequestParams();
        params.put("system_gid", system);
        params.put("type", type);
        // The amount is sent as the float's text, e.g. 10f as "10.0" and 10.5f as "10.5".
        params.put("amount", String.valueOf(amount));
        params.put("currency", currency);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Each data entry becomes a bracketed field, e.g. key "token" is sent as
            // "data[token]".
            params.put("data[" + entry.getKey() + "]", entry.getValue());
        }

        ApiClient.getInstance().post(payMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    handler.onFailure(texts(error));
                } else {
                    // On success the caller gets the server's success message texts, which can be
                    // an empty array.
                    handler.onSuccess(texts(success));
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                // Base handler runs after the caller is told.
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Message texts in list order.
     */
    private static String[] texts(ArrayList<ApiMessage> messages) {
        ArrayList<String> texts = new ArrayList<>();
        for (ApiMessage message : messages) {
            texts.add(message.getText());
        }
        return texts.toArray(new String[texts.size()]);
    }
}
