/*
 * Wraps five service endpoints of the shared ApiClient. Each public method builds RequestParams,
 * posts them to one relative method path, and uses an anonymous ApiResponseHandler to turn the raw
 * response map into a call on the caller's ServicesResponseHandler. Every success callback works
 * in the same order: API error messages go to onFailure as their texts; otherwise the "data" or
 * "messages" entry is read, parsed through ServiceFabric or UserService, and delivered to an
 * onSuccess overload; the base handler's method runs last. Every failure callback passes
 * Base.getApiError() to the caller, and parsing exceptions are sent to Base.crashReport at the API
 * level.
 */
package com.selnorix.dpokeke.modules.services.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.modules.services.handlers.ServicesResponseHandler;
import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.services.models.ServiceFabric;
import com.selnorix.dpokeke.modules.services.models.UserService;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ServicesApiClient {

    private static final String ERROR_API_GID = "SERVICES_API";
    /**
     * Relative paths passed to ApiClient.post; each one is used by exactly one public method
     * below.
     */
    private static final String getServiceMethod = "services/get";
    private static final String getServicesMethod = "services/buy_list";
    private static final String getMyServicesMethod = "services/my";
    private static final String activateServiceMethod = "services/user_service_activate";
    private static final String paymentMethod = "services/form";

    private static ServicesApiClient instance;
    /**
     * Creates the instance lazily on first use; synchronized so that concurrent first calls still
     * share one instance.
     */
    public static synchronized ServicesApiClient getInstance() {
        if(instance == null) instance = new ServicesApiClient();
        return instance;
    }

    /**
     * Получение информации об услуге
     * @param gid
     */
    public void getService(final String gid, final ServicesResponseHandler handler) {
        // Only the gid is sent; the reply's "data" map becomes one Service delivered through
        // onSuccess(Service).
        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient.getInstance().post(getServiceMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                // API error messages take priority over any data: all their texts are passed
                // together in their original order, and no onSuccess is called.
                if (!errors.isEmpty()) {
                    ArrayList<String> error_texts = new ArrayList<String>();
                    for (ApiMessage message_error : errors) error_texts.add(message_error.getText());
                    handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
                    error_texts.clear();
                    error_texts = null;
                } else {
                    if (response.containsKey("data")) {

                        Map<String, Object> result = null;
                        try {
                            // If "data" is not a map, this cast throws ClassCastException, which
                            // is reported, and result stays null; a JSON null also leaves it null.
                            result = (Map<String, Object>)response.get("data");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        // A missing or non-map "data" becomes an empty map, so loadService throws
                        // "Invalid service data", and the catch below reports it and passes that
                        // text to onFailure.
                        if (result == null) result = new LinkedTreeMap<String, Object>();

                        try {

                            // The caller's onSuccess also runs inside this try, so an exception it
                            // throws is reported and followed by an onFailure call as well.
                            handler.onSuccess(ServiceFabric.loadService(result));

                        } catch (Exception e) {

                            // The exception message becomes the only error text; if getMessage()
                            // returns null, the first standard API error is used instead.
                            Base.crashReport(e, CrashLoggingLevel.API);

                            // В обработчик добавляется стандартная ошибка (API)
                            handler.onFailure(
                                new String[] {(e.getMessage() != null ? e.getMessage() : Base.getApiError()[0])}
                            );

                        }

                    } else {

                        // В обработчик добавляется стандартная ошибка (API)
                        handler.onFailure(Base.getApiError());

                    }
                }

                // The base handler runs after the caller has been notified, on every path
                // including API errors.
                super.onSuccess(response, errors, success);
            }

            // The response and error lists are not examined here; the caller only gets the
            // standard API error.
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {

                // Вызов общего обработчика ошибки Api-модуля.
                handler.onFailure(Base.getApiError());

                super.onFailure(response, errors, success);

            }

        });
    }

    /**
     * Получить список доступных услуг
     */
    public void getServices(final ServicesResponseHandler handler) {
        // No parameters are sent; the reply's "data" is a map whose values are individual service
        // maps.
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getServicesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {

                if (!errors.isEmpty()) {
                    ArrayList<String> error_texts = new ArrayList<String>();
                    for (ApiMessage message_error : errors) error_texts.add(message_error.getText());
                    handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
                    error_texts.clear();
                    error_texts = null;
                } else {
                    if (response.containsKey("data")) {

                        Map<String, Object> result = null;
                        try {
                            result = (Map<String, Object>)response.get("data");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        // An empty or non-map "data" ends up as an empty map, which loadServices
                        // turns into a zero-length array delivered through onSuccess.
                        if (result == null) result = new LinkedTreeMap<String, Object>();

                        try {
                            // A single malformed entry makes loadServices throw, so the caller
                            // gets onFailure and no services at all, not a partial list.
                            handler.onSuccess(ServiceFabric.loadServices(result));
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                            handler.onFailure(new String[] {(e.getMessage() != null ? e.getMessage() : Base.getApiError()[0])});
                        }

                        // This is the same map object held in response, so clearing it also empties
                        // response's data.
                        result.clear();
                        result = null;
                    } else {
                        // Unlike getService, a reply without "data" counts as an empty list, not
                        // an error.
                        handler.onSuccess(new Service[0]);
                    }
                }

                super.onSuccess(response, errors, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {

                handler.onFailure(Base.getApiError());

                super.onFailure(response, errors, success);

            }

        });
    }

    /**
     * Получить список подключенных услуг
     */
    public void getMyServices(final ServicesResponseHandler handler) {
        // Same flow as getServices, except that the entries are parsed here one by one into
        // UserService objects.
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getMyServicesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {

                if (!errors.isEmpty()) {
                    ArrayList<String> error_texts = new ArrayList<String>();
                    for (ApiMessage message_error : errors) error_texts.add(message_error.getText());
                    handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
                    error_texts.clear();
                    error_texts = null;
                } else {
                    if (response.containsKey("data")) {

                        Map<String, Object> result = null;
                        try {
                            result = (Map<String, Object>)response.get("data");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        if (result == null) result = new LinkedTreeMap<String, Object>();

                        if (result.isEmpty()) {
                            handler.onSuccess(new UserService[0]);
                        } else {
                            // Each value of "data" is loaded into its own UserService, and a
                            // failing entry is reported and skipped; with three entries of which
                            // one is malformed, the caller receives two.
                            ArrayList<UserService> services = new ArrayList<UserService>();

                            Iterator<Map.Entry<String, Object>> iterator = result.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> entry = iterator.next();
                                try {
                                    // A non-map value fails the cast inside this try and is
                                    // skipped the same way; a map that lacks every key still
                                    // yields a UserService with default fields (id 0, inactive).
                                    services.add(new UserService().load((Map<String, Object>)entry.getValue()));
                                } catch (Exception e) {
                                    Base.crashReport(e, CrashLoggingLevel.API);
                                }
                            }

                            handler.onSuccess(services.toArray(new UserService[services.size()]));
                            services.clear();
                            services = null;
                        }

                        // Clears the map still held in response before the base handler runs.
                        result.clear();
                        result = null;
                    } else {
                        // A reply without "data" gives the same empty array as an empty "data"
                        // map.
                        handler.onSuccess(new UserService[0]);
                    }
                }

                super.onSuccess(response, errors, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {

                handler.onFailure(Base.getApiError());

                super.onFailure(response, errors, success);

            }

        });
    }

    /**
     * Подключить услугу.
     * @param service Объект услуги пользователя
     */
    public void activateService(UserService service, final ServicesResponseHandler handler) {
        // Sends the user service's id and gid; both getters run before the request, so service
        // must not be null.
        RequestParams params = new RequestParams();
        params.put("id_user_service", service.getId());
        params.put("gid", service.getGid());

        ApiClient.getInstance().post(activateServiceMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_texts = new ArrayList<String>();
                    for (ApiMessage message_error : errors) error_texts.add(message_error.getText());
                    handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
                    error_texts.clear();
                    error_texts = null;
                } else {
                    if (response.containsKey("messages")) {

                        ArrayList<String> messages = new ArrayList<String>();
                        try {
                            // The whole "messages" value becomes one string, so a list such as [a,
                            // b] reaches the caller as the single text "[a, b]", and a null value
                            // arrives as "null".
                            messages.add(String.valueOf(response.get("messages")));
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        handler.onSuccess(messages.toArray(new String[messages.size()]));

                        messages.clear();
                        messages = null;
                    } else {
                        // A successful reply without a "messages" entry is treated as an error.
                        handler.onFailure(Base.getApiError());
                    }
                }

                super.onSuccess(response, errors, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {

                handler.onFailure(Base.getApiError());

                super.onFailure(response, errors, success);

            }

        });
    }

    /**
     * Покупка услуги. В выполнении по лицевому счету
     * @param serviceGid
     * @param activate
     */
    public void payment(String serviceGid, boolean activate, final ServicesResponseHandler handler) {
        // The payment type is always "account"; the activate flag is sent as activate_immediately.
        RequestParams params = new RequestParams();
        params.put("service_gid", serviceGid);
        params.put("activate_immediately", activate);
        params.put("payment_type", "account");

        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> message, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> responses) {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_texts = new ArrayList<String>();
                    for (ApiMessage message_error : errors) error_texts.add(message_error.getText());
                    handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
                    error_texts.clear();
                    error_texts = null;
                } else {
                    if (message.containsKey("data")) {

                        Map<String, Object> result = null;
                        try {
                            result = (Map<String, Object>)message.get("data");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        if (result == null)
                        {
                            result = new LinkedTreeMap<String, Object>();
                        }

                        // Without price the handler gets onFailure here, and onSuccess below is
                        // skipped.
                        if (result.containsKey("price")) {
                            Double price = 0.0;
                            try {
                                // A price that can't be parsed is reported and left at 0.0, so
                                // writeOff still runs: "12.5" gives 12.5, while "abc" or a null
                                // value (text "null") gives 0.0.
                                price = Double.parseDouble(String.valueOf(result.get("price")));
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                            // The price goes to AuthUser.getInstance().writeOff before the
                            // caller's onSuccess is called below.
                            AuthUser.getInstance().writeOff(price);
                        } else {
                            handler.onFailure(Base.getApiError());
                        }

                        ArrayList<String> messages = null;
                        if (message.containsKey("messages")) {
                            try {
                                // A value other than an ArrayList fails this cast, is reported,
                                // and leaves messages null, which becomes an empty list below.
                                messages = (ArrayList<String>)message.get("messages");
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                        }

                        if (messages == null) {
                            messages = new ArrayList<String>();
                        }

                        // When a price is present, the caller gets whatever message texts were
                        // read, possibly a zero-length array.
                        if (result.containsKey("price")) {
                            handler.onSuccess(messages.toArray(new String[messages.size()]));
                        }

                        messages.clear();
                        messages = null;

                        // As in getServices, result is the map stored in message, so clearing it
                        // empties that "data" before the base handler runs.
                        result.clear();
                        result = null;
                    } else {
                        // Unlike getServices, a reply without "data" is reported to the caller as
                        // an error.
                        handler.onFailure(Base.getApiError());
                    }
                }

                super.onSuccess(message, errors, responses);
            }

            @Override
            public void onFailure(Map<String, Object> message, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> responses) {

                handler.onFailure(Base.getApiError());

                super.onFailure(message, errors, responses);

            }
        });
    }

}
