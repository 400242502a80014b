package com.selnorix.dpokeke.modules.payments.models.system;

import android.content.Context;
import android.util.Log;

import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.dpokeke.modules.payments.handlers.PaymentsHandler;
import com.selnorix.dpokeke.modules.payments.models.Card;

import java.util.Map;

/**
 * Base class of payment systems. getGUID decides which system's settings the server returns.
 */
public abstract class iSystem {
    
    public abstract String getGUID();
    
    // Платеж
    public abstract void pay(Card card, float amount, Context context, PaymentsHandler handler);
    
    // Запрос настроек для платежной системы
    protected void getSettings(final SettingsHandler handler){
        // The handler gets onSuccess only when the response contains "settings_data". A response
        // without it, or a failed request, is logged and goes to its onFailure.
        ApiClient.getInstance().getPaymentSystem(getGUID(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (!response.containsKey("settings_data")) {
                    onFailure(response);
                } else {
                    // Unchecked cast: "settings_data" must be a map with string keys, or a
                    // ClassCastException is thrown here.
                    Map<String, Object> settings = (Map<String, Object>)response.get("settings_data");
                    handler.onSuccess(settings);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.e("getSettings() fail", response.toString());
                handler.onFailure(response);
            }
        });
    }
}
