package com.selnorix.dpokeke.modules.users_connections.handlers;

/**
 * The results of UsersConnectionsApiClient calls: logged in, no account linked to the service
 * user yet (register), or the server's errors.
 */
public class UsersConnectionsResponseHandler {
    public void onSuccess() {
    }

    public void onRegister() {
    }

    public void onFailure(String[] errors) {
    }
}
