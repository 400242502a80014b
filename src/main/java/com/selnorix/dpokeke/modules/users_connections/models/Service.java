package com.selnorix.dpokeke.modules.users_connections.models;

/**
 * A sign-in service and the user's id there: the link that users_connections logs in by.
 */
public class Service {
    private String gid = "";
    private String userId = "";

    public String getGID() {
        return gid;
    }

    public void setGID(String gid) {
        this.gid = gid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
