package com.selnorix.dpokeke.modules.users_connections.api;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.database.SettingsDatabaseAdapter;
import com.selnorix.dpokeke.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.selnorix.dpokeke.modules.users_connections.models.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the users_connections endpoints. A reply whose data carries a token logs the app in as
 * the account linked to the service user: the token is kept, and the service link is stored so
 * that ApiClient logs in the same way again after a token refresh. A reply with no token means
 * that no account is linked yet.
 */
public class UsersConnectionsApiClient {
    private static UsersConnectionsApiClient instance;

    public static synchronized UsersConnectionsApiClient getInstance()
    {
        if (instance == null) {
            instance = new UsersConnectionsApiClient();
        }
        return instance;
    }

    private static final String loginMethod = "users_connections/login";

    public void login(Service service, final UsersConnectionsResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("service_gid", service.getGID());
        params.put("service_user_id", service.getUserId());

        ApiClient.getInstance().post(loginMethod, params, new TokenResponseHandler(service, handler));
    }

    private static final String registerMethod = "users_connections/register";

    /**
     * Completes a sign-up: the service's profile data (service_gid, service_user_id, email,
     * first_name, second_name, ...) makes a new account linked to the service user, which is then
     * logged in.
     */
    public void register(HashMap<String, String> data, final UsersConnectionsResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> _data : data.entrySet()) {
            params.put(_data.getKey(), _data.getValue());
        }
        Service service = new Service();
        service.setGID(data.get("service_gid"));
        service.setUserId(data.get("service_user_id"));

        ApiClient.getInstance().post(registerMethod, params, new TokenResponseHandler(service, handler));
    }

    private static class TokenResponseHandler extends ApiResponseHandler {
        private final Service service;
        private final UsersConnectionsResponseHandler handler;

        TokenResponseHandler(Service service, UsersConnectionsResponseHandler handler)
        {
            this.service = service;
            this.handler = handler;
        }

        @Override
        public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
        {
            if (!errors.isEmpty()) {
                ArrayList<String> error_messages = new ArrayList<>();
                for (ApiMessage error : errors) {
                    error_messages.add(error.getText());
                }
                handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
            } else if (!(data.get("data") instanceof Map)) {
                handler.onFailure(Base.getApiError());
            } else {
                Object token = ((Map<?, ?>) data.get("data")).get("token");
                if (token == null) {
                    handler.onRegister();
                } else {
                    ApiClient.getInstance().saveToken(String.valueOf(token));
                    SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
                    settings.insert("auth_type", "social");
                    settings.insert("social_service_gid", service.getGID());
                    settings.insert("social_user_id", service.getUserId());
                    handler.onSuccess();
                }
            }
            super.onSuccess(data, errors, messages);
        }

        @Override
        public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
        {
            handler.onFailure(Base.getApiError());
            super.onFailure(data, errors, messages);
        }
    }
}
