package com.selnorix.dpokeke.modules.users_connections.models.services;

/**
 * Facebook as the site names the service.
 */
public class Facebook {
    private static final String GID = "facebook";

    public static String getGid() {
        return GID;
    }
}
