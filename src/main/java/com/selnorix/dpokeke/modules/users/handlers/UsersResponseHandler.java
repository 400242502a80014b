package com.selnorix.dpokeke.modules.users.handlers;

import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.fieldeditor.Section;
import com.selnorix.dpokeke.modules.users.models.User;

/**
 * The results of UsersApiClient calls. Every callback does nothing by default, so a caller
 * overrides only the ones that its call gives.
 */
public class UsersResponseHandler {
    public void onSuccess() {
    }

    public void onSuccess(User user) {
    }

    public void onSuccess(User user, Section[] sections) {
    }

    public void onSuccess(User[] users) {
    }

    /**
     * One page of users and the number of users that the whole search finds.
     */
    public void onSuccess(User[] users, int total) {
    }

    /**
     * The registration's result code and the server's messages.
     */
    public void onSuccess(String code, String[] messages) {
    }

    public void onSuccess(String[] messages) {
    }

    public void onSuccess(BaseField[] fields) {
    }

    public void onSuccess(boolean result) {
    }

    public void onFailure(String[] errors) {
    }
}
