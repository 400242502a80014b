package com.selnorix.dpokeke.modules.payments.handlers;

import com.selnorix.dpokeke.modules.payments.models.Currency;

/**
 * No-op defaults, so override only what a call uses: getCurrencies gives Currency[], pay String[].
 */
public class PaymentsResponseHandler {

    public void onSuccess(Currency[] currencies) { }

    public void onSuccess(String[] messages) { }

    public void onFailure(String[] errors) { }
}
