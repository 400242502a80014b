package com.selnorix.dpokeke.modules.friendlist.handlers;

import com.selnorix.dpokeke.modules.friendlist.models.Friend;
import com.selnorix.dpokeke.modules.friendlist.models.Request;

/**
 * Every callback is empty by default, so callers override only the ones their request produces.
 */
public class FriendlistResponseHandler {

    public void onSuccess() { }

    public void onSuccess(int count) { }

    public void onSuccess(Friend[] friends) { }

    public void onSuccess(Request[] requests) { }

    public void onFailure(String[] error) { }

}
