package com.selnorix.dpokeke.modules.friendlist.models;

import com.selnorix.dpokeke.modules.users.models.User;

/**
 * A row of the friends screen: a friend or a friend request.
 */
public interface IFriend {

    User getUser();

    /**
     * "yyyy-MM-dd HH:mm:ss"
     */
    String getDateModified();

    String getComment();

    int getUserId();
}
