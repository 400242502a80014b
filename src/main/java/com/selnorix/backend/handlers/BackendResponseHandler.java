/*
 * A callback base whose methods do nothing, so a subclass overrides only the reply events it uses.
 */
package com.selnorix.backend.handlers;

import java.util.Map;

public class BackendResponseHandler {

    public void onSuccess(Map<String, Object> data) {
    }

    public void onSuccess() {
    }

    public void onFailure(String[] errors) {
    }

    public void onFinish() {
    }
}
