package com.selnorix.dpokeke.modules.users_connections.models;

import com.selnorix.application.Base;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.dpokeke.modules.users_connections.api.UsersConnectionsApiClient;
import com.selnorix.dpokeke.modules.users_connections.handlers.UsersConnectionsResponseHandler;

/**
 * Logs in again by the stored service link. ApiClient reaches it by name after it has refreshed
 * the token of a user who signed in through a service.
 */
public class UsersConnections {
    public static void login(String serviceGid, String userId) {
        Service service = new Service();
        service.setGID(serviceGid);
        service.setUserId(userId);
        UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
            @Override
            public void onSuccess() {
                // The refresh ran init as a guest; the user's data comes with this one.
                Base.getInstance().init(new MobileResponseHandler());
            }
        });
    }
}
