package com.selnorix.dpokeke.modules.friendlist.models;

import com.selnorix.dpokeke.modules.users.models.User;

import java.util.Map;

/**
 * A friend: the other user, the date the friendship last changed and the comment of its request.
 */
public class Friend implements IFriend {
    private User user;
    private String dateModified = "";
    private String comment = "";

    /**
     * Reads one list entry: "user" (a user map), "date_update" and "comment". An entry without a
     * user map keeps a null user.
     */
    public Friend load(Map<String, Object> data) {
        if (data.get("user") instanceof Map) {
            user = new User().load((Map<String, Object>) data.get("user"));
        }
        if (data.get("date_update") != null) {
            dateModified = String.valueOf(data.get("date_update"));
        }
        if (data.get("comment") != null) {
            comment = String.valueOf(data.get("comment"));
        }
        return this;
    }

    public User getUser() {
        return user;
    }

    public String getDateModified() {
        return dateModified;
    }

    public String getComment() {
        return comment;
    }

    public int getUserId() {
        return user == null ? 0 : user.getId();
    }
}
