/*
 * Callbacks that do nothing by default; callers override only the overloads their request
 * triggers.
 */
package com.selnorix.dpokeke.modules.blacklist.handlers;

import com.selnorix.dpokeke.modules.users.models.User;

public class BlacklistResponseHandler {

    public void onSuccess() { }

    public void onSuccess(String message) {

    }

    public void onSuccess(User[] users, int count) { }

    public void onFailure(String[] errors) { }

}
