/*
 * Callback base class with empty onSuccess overloads for each result shape plus onFailure; callers
 * override only the overloads they need.
 */
package com.selnorix.dpokeke.modules.like_me.handlers;

import com.selnorix.dpokeke.modules.users.models.User;

public class LikeMeResponseHandler {
    public void onSuccess() { }
    public void onSuccess(boolean match) { }
    public void onSuccess(User[] users) { }
    public void onSuccess(User[] users, int playCredits) { }
    public void onSuccess(String[] messages) { }
    public void onFailure(String[] errors) { }

}
