/*
 * A lazily created singleton that posts a map of request payloads as the "data" parameter to the
 * "start/backend" method through the shared ApiClient. It translates the reply into
 * BackendResponseHandler callbacks. A non-empty "data" object in a success reply goes to
 * onSuccess(Map), and an empty one goes to onSuccess(). On failure the error messages are reduced
 * to their texts and passed to onFailure, and onFinish is forwarded.
 */
package com.selnorix.backend.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class BackendApiClient {
    private static final String backendMethod = "start/backend";
    private static BackendApiClient instance = null;

    public static synchronized BackendApiClient getInstance() {
        if (instance == null) {
            instance = new BackendApiClient();
        }
        return instance;
    }

    public void backend(Map<String, Object> data, final BackendResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data);
        ApiClient.getInstance().post(backendMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> jsonMap) {
                // Gson parses JSON objects into LinkedTreeMap. If "data" is missing, null, or not
                // an object, none of the handler's success methods runs.
                if (jsonMap.containsKey("data") && jsonMap.get("data") instanceof LinkedTreeMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) jsonMap.get("data");
                    if (!data.isEmpty()) {
                        handler.onSuccess(data);
                    } else {
                        handler.onSuccess();
                    }
                }
                // The base handler runs only after the caller's handler has been notified.
                super.onSuccess(jsonMap);
            }

            @Override
            public void onFailure(Map<String, Object> jsonMap, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                ArrayList<String> messages = new ArrayList<>();
                // Only the error texts are passed on; the success message list is not given to the
                // handler.
                for (ApiMessage error : errors) {
                    messages.add(error.getText());
                }
                handler.onFailure(messages.toArray(new String[messages.size()]));
                messages.clear();
                super.onFailure(jsonMap, errors, success);
            }

            @Override
            public void onFinish() {
                // The caller's onFinish runs before the base class's onFinish.
                handler.onFinish();
                super.onFinish();
            }
        });
    }
}
