package com.selnorix.application.handlers;

import java.util.Map;

/**
 * Callbacks of the mobile init and language requests. Every method does nothing by default, so a
 * caller overrides only the ones it needs.
 */
public class MobileResponseHandler {

    public void onSuccess() {
    }

    public void onSuccess(Map<String, Object> response) {
    }

    public void onFailure(String[] errors) {
    }
}
