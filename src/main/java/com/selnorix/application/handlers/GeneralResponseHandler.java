package com.selnorix.application.handlers;

/**
 * Callbacks of a request that only succeeds or fails. Both do nothing by default.
 */
public class GeneralResponseHandler {

    public void onSuccess() {
    }

    public void onFailure(String[] errors) {
    }
}
