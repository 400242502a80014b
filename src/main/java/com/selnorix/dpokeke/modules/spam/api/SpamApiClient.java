/*
 * Wraps the two spam endpoints of the shared ApiClient in a lazily created singleton. Each method
 * builds RequestParams, posts to a relative method path and turns the reply into
 * SpamResponseHandler callbacks. API error messages become onFailure with their texts. A missing
 * expected key, or a transport failure, becomes onFailure with Base.getApiError(). Otherwise
 * onSuccess receives the server's message string or the parsed Reason array. Cast and parse
 * exceptions in the success branch go to Base.crashReport at the API level and do not stop the
 * callback. Each callback finally calls the matching ApiResponseHandler super method.
 */
package com.selnorix.dpokeke.modules.spam.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.modules.spam.handlers.SpamResponseHandler;
import com.selnorix.dpokeke.modules.spam.models.Reason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpamApiClient {

    private static SpamApiClient instance;

    private static final String ERROR_API_GID = "SPAM_API";

    final private static String markAsSpamMethod = "spam/mark_as_spam";

    final private static String getReasonsMethod = "spam/get_reasons";


    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public synchronized static SpamApiClient getInstance() {
        if (instance == null) {
            instance = new SpamApiClient();
        }
        return instance;
    }

    /**
     * Reason id and message are nested under "data", while type_gid and object_id are top-level
     * params. For example: type_gid=media_object, object_id=42, data={id_reason: 3, message:
     * "..."}.
     */
    public void markAsSpam(String typeGid, int objectId, int reasonId, String message, final SpamResponseHandler handler ) {
        RequestParams params = new RequestParams();
        Map<String, Object> data_params = new HashMap<String, Object>();

        data_params.put("id_reason", reasonId);
        data_params.put("message", message);

        params.put("type_gid", typeGid);
        params.put("object_id", objectId);
        params.put("data", data_params);

        ApiClient.getInstance().post(markAsSpamMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // The API error list takes precedence over the response content, and each
                // ApiMessage's text becomes one failure entry.
                if (!error.isEmpty()) {
                    ArrayList<String> notify = new ArrayList<>();
                    for (ApiMessage m : error) {
                        notify.add(m.getText());
                    }
                    handler.onFailure(notify.toArray(new String[notify.size()]));
                    notify.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    String notify = "";

                    // The success text is read from "messages", not from "data". A missing key
                    // makes notify null. A non-String value is reported, and notify stays an empty
                    // string.
                    try { notify = (String) response.get("messages"); } catch (Exception e) { Base.crashReport(e, CrashLoggingLevel.API); }
                    handler.onSuccess(new String[]{notify});
                }

                // The super handler runs after the caller's handler in both success and failure
                // paths.
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });

    }



    /**
     * Posts with no params. The reply is expected to hold "reasons" → "option", a map from reason
     * key to display name.
     */
    public void getReasons(final SpamResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getReasonsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {

                if (!error.isEmpty()) {
                    ArrayList<String> notify = new ArrayList<>();
                    for (ApiMessage m : error) {
                        notify.add(m.getText());
                    }
                    handler.onFailure(notify.toArray(new String[notify.size()]));
                    notify.clear();
                } else if (!response.containsKey("reasons")) {
                    handler.onFailure(Base.getApiError());
                } else {

                    Map<String, Object> reasons_options = null;
                    // A "reasons" value that is not a Map is reported, and an empty map is used
                    // instead. The result is then an empty array rather than an exception.
                    try {reasons_options = (Map<String, Object>) response.get("reasons"); } catch (Exception e) { Base.crashReport(e, CrashLoggingLevel.API); }
                    if (reasons_options == null) {
                        reasons_options = new LinkedTreeMap();
                    }

                    Map<String, String> option = null;
                    if (reasons_options.containsKey("option")) {
                        try { option = (Map<String, String>) reasons_options.get("option"); } catch (Exception e) { Base.crashReport(e, CrashLoggingLevel.API); }
                    }
                    if (option == null) {
                        option = new LinkedTreeMap();
                    }

                    ArrayList<Reason> reasons = new ArrayList<>();

                    // Each option entry becomes a Reason via load(key, name), in the map's
                    // iteration order. An entry that throws is reported and skipped, so the others
                    // still appear.
                    for (Map.Entry<String, String> entry : option.entrySet()) {
                        try { reasons.add(new Reason().load(entry.getKey(), entry.getValue())); } catch (Exception e) { Base.crashReport(e, CrashLoggingLevel.API); }
                    }
                    reasons_options.clear();
                    option.clear();

                    // With no options this is an empty array, and SpamActivity then shows an empty
                    // spinner with reasonId unchanged.
                    handler.onSuccess(reasons.toArray(new Reason[reasons.size()]));
                    reasons.clear();
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {

                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });

    }
}
