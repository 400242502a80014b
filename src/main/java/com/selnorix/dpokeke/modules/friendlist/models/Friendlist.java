package com.selnorix.dpokeke.modules.friendlist.models;

import com.selnorix.application.handlers.GeneralResponseHandler;
import com.selnorix.dpokeke.modules.friendlist.api.FriendlistApiClient;
import com.selnorix.dpokeke.modules.friendlist.handlers.FriendlistResponseHandler;

/**
 * The friendship actions that a profile reaches by reflection: accept or decline a request from
 * the user, and delete the friendship or the request sent to the user.
 */
public class Friendlist {

    public static void accept(int userId, GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().acceptFriend(userId, forward(handler));
    }

    public static void decline(int userId, GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().declineFriend(userId, forward(handler));
    }

    public static void delete(int userId, GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().deleteFriendlist(new Integer[] {userId}, forward(handler));
    }

    private static FriendlistResponseHandler forward(final GeneralResponseHandler handler) {
        return new FriendlistResponseHandler() {
            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] error) {
                handler.onFailure(error);
            }
        };
    }
}
