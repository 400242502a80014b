/*
 * Sends like and unlike requests for one item through the shared ApiClient and reports the outcome
 * to a LikesResponseHandler. Both operations post to the same endpoint with the item id as
 * like_id, and they differ only in the action field. A completed response with form errors becomes
 * onFailure with the error texts. A completed response without form errors becomes the no-argument
 * onSuccess. A failed request becomes onFailure with Base.getApiError(). On every path the handler
 * is notified before the base ApiResponseHandler callback runs.
 */
package com.selnorix.dpokeke.modules.media.api;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.dpokeke.modules.media.handlers.LikesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * API Client for Likes
 */
public class LikesApiClient {

    /**
     * Local Instance
     */
    private static LikesApiClient instance = null;

    /**
     * Get Local Instance
     * @return LikesApiClient
     */
    public static synchronized LikesApiClient getInstance() {
        // Synchronized on the class, so concurrent first calls still create only one instance.
        if(instance == null) {
            instance = new LikesApiClient();
        }
        return instance;
    }

    /**
     * The server tells like from unlike by the action parameter, not by the path.
     */
    private final static String likeMethod = "likes/like";

    public void like(String id, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", id);
        params.put("action", "like");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, final ArrayList<ApiMessage> formErrors, ArrayList<ApiMessage> success) {
                //form errors
                if(!formErrors.isEmpty()) {
                    ArrayList<String> formErrorsArray = new ArrayList<>();
                    for(ApiMessage message : formErrors) {
                        formErrorsArray.add(message.getText());
                    }
                    // Each form error's text becomes one array entry, so two errors give a
                    // two-element array; onSuccess is not called on this path.
                    handler.onFailure(formErrorsArray.toArray(new String[formErrorsArray.size()]));
                    // Clearing the list does not touch the array already handed to the handler.
                    formErrorsArray.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(data, formErrors, success);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> error, ArrayList<ApiMessage> formErrors) {
                // Server error details are not forwarded; the handler always gets the generic API
                // error.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, error, formErrors);
            }
        });
    }

    /**
     * Same request and response handling as like, with action set to unlike.
     */
    public void unlike(String id, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", id);
        params.put("action", "unlike");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, final ArrayList<ApiMessage> formErrors, ArrayList<ApiMessage> success) {
                //form errors
                if(!formErrors.isEmpty()) {
                    ArrayList<String> formErrorsArray = new ArrayList<>();
                    for(ApiMessage message : formErrors) {
                        formErrorsArray.add(message.getText());
                    }
                    handler.onFailure(formErrorsArray.toArray(new String[formErrorsArray.size()]));
                    formErrorsArray.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(data, formErrors, success);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> error, ArrayList<ApiMessage> formErrors) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, error, formErrors);
            }
        });
    }

}
