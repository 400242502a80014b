/*
 * Sends the like-me game's requests through the shared ApiClient and turns each response into a
 * LikeMeResponseHandler call. getUsers and getMatches post to different endpoints but share
 * usersHandler, which builds User objects from data.users. likeUser reads only the data.match
 * flag. Server error messages reach the handler as plain texts. A transport failure, or a response
 * of the wrong shape, gives Base.getApiError() instead.
 */
package com.selnorix.dpokeke.modules.like_me.api;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.modules.like_me.handlers.LikeMeResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

/**
 * API Client for the like-me game: the users to rate, a like, and the users matched by mutual likes.
 */
public class LikeMeApiClient {

    /**
     * Local Instance
     */
    private static LikeMeApiClient instance = null;

    /**
     * Lazy singleton; synchronized so that two threads calling at once cannot each create an
     * instance.
     */
    public static synchronized LikeMeApiClient getInstance() {
        if(instance == null) {
            instance = new LikeMeApiClient();
        }
        return instance;
    }

    /**
     * Endpoint paths relative to ApiClient; all three are sent as POST.
     */
    private final static String getUsersMethod = "like_me/getUsers";
    private final static String likeUserMethod = "like_me/likeUser";
    private final static String getMatchesMethod = "like_me/getMatches";

    /**
     * The users not yet shown; with reload the ones shown before come back too.
     */
    public void getUsers(boolean reload, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The server takes the flag as a number, so true is sent as 1 and false as 0.
        params.put("reload", reload ? 1 : 0);
        ApiClient.getInstance().post(getUsersMethod, params, usersHandler(handler));
    }

    public void getMatches(final LikeMeResponseHandler handler) {
        // No parameters are needed, and the response has the same data.users shape as getUsers, so
        // the same parser is reused.
        ApiClient.getInstance().post(getMatchesMethod, new RequestParams(), usersHandler(handler));
    }

    /**
     * Answers onSuccess(true) when the user already likes the current one.
     */
    public void likeUser(User user, final LikeMeResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", user.getId());
        ApiClient.getInstance().post(likeUserMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server errors win over any data that came with them, so the handler gets only
                // onFailure.
                if (!errors.isEmpty()) {
                    handler.onFailure(texts(errors));
                } else if (!(response.get("data") instanceof Map)) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // The match field goes through Utils.toBoolean, which decides how values like
                    // 1 or "1" are read.
                    handler.onSuccess(Utils.toBoolean(((Map<String, Object>) response.get("data")).get("match")));
                }
                // The base handler still runs after the like-me handler in each branch.
                super.onSuccess(response, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // On transport failure any server messages are dropped and only the generic error
                // is passed on.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Reads data.users into User objects.
     */
    private ApiResponseHandler usersHandler(final LikeMeResponseHandler handler) {
        // Each call builds a fresh handler that is bound to the caller's LikeMeResponseHandler.
        return new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    handler.onFailure(texts(errors));
                } else {
                    ArrayList<User> users = new ArrayList<>();
                    try {
                        // Casts throw if data or users is missing or has the wrong type, and so
                        // does a failing User.load; the catch handles all of these. An empty users
                        // list gives a successful empty array.
                        for (Map<String, Object> _user : (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("users")) {
                            users.add(new User().load(_user));
                        }
                    } catch (Exception e) {
                        Base.crashReport(e, 4);
                        // Null marks the failure, so a partly built list is never handed on.
                        users = null;
                    }
                    if (users == null)
                        handler.onFailure(Base.getApiError());
                    else
                        handler.onSuccess(users.toArray(new User[users.size()]));
                }
                // The base handler runs after the result has been delivered.
                super.onSuccess(response, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Transport failure: the caller gets only the generic error.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        };
    }

    /**
     * Copies the message texts in order; an empty list gives an empty array.
     */
    private static String[] texts(ArrayList<ApiMessage> messages) {
        String[] texts = new String[messages.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = messages.get(i).getText();
        }
        return texts;
    }
}
