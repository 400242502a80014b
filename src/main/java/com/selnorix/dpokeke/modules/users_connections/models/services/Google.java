package com.selnorix.dpokeke.modules.users_connections.models.services;

/**
 * Google as the site names the service.
 */
public class Google {
    private static final String GID = "google";

    public static String getGid() {
        return GID;
    }
}
