/*
 * Wraps the friendlist endpoints: each public method builds RequestParams, picks an endpoint and
 * hands a DataReader to post, which sends through the shared ApiClient. post routes each reply:
 * error texts go to onFailure, a "data" map goes to the reader, anything else gives the generic
 * API error. The readers turn data into a count, an array of Request or Friend, or a bare
 * onSuccess for the actions.
 */
package com.selnorix.dpokeke.modules.friendlist.api;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.modules.friendlist.handlers.FriendlistResponseHandler;
import com.selnorix.dpokeke.modules.friendlist.models.Friend;
import com.selnorix.dpokeke.modules.friendlist.models.Request;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds the friendlist endpoints behind one shared instance. Every result, error or transport
 * failure reaches the caller only through the given handler.
 */
public class FriendlistApiClient {

    /**
     * Created on first use by the synchronized getInstance.
     */
    private static FriendlistApiClient instance = null;

    /**
     * Endpoint names passed to ApiClient.post; index serves both lists, told apart by the type
     * parameter.
     */
    private static final String countMethod = "friendlist/count";
    private static final String indexMethod = "friendlist/index";
    private static final String requestMethod = "friendlist/request";
    private static final String acceptMethod = "friendlist/accept";
    private static final String declineMethod = "friendlist/decline";
    private static final String removeMethod = "friendlist/remove";

    /**
     * The list types of count and index: accepted friends and requests sent to the user.
     */
    private static final String TYPE_FRIENDS = "friends";
    private static final String TYPE_REQUESTS = "requests";

    public static synchronized FriendlistApiClient getInstance() {
        if(instance == null) {
            instance = new FriendlistApiClient();
        }
        return instance;
    }

    /**
     * Reads the "data" object of a reply that carries no errors.
     */
    private interface DataReader {
        /**
         * Called only after post has checked that the reply has no errors and that its data is a
         * map.
         */
        void read(Map<String, Object> data);
    }

    public void getFriendlistCount(FriendlistResponseHandler handler) {
        // Both counts share getCount and differ only in the type they send.
        getCount(TYPE_FRIENDS, handler);
    }

    public void getRequestsCount(FriendlistResponseHandler handler) {
        getCount(TYPE_REQUESTS, handler);
    }

    private void getCount(String type, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        post(countMethod, params, handler, new DataReader() {
            @Override
            public void read(Map<String, Object> data) {
                handler.onSuccess(Utils.toInt(data.get("count")));
            }
        });
    }

    public void getRequests(int page, final FriendlistResponseHandler handler) {
        post(indexMethod, listParams(TYPE_REQUESTS, page), handler, new DataReader() {
            @Override
            public void read(Map<String, Object> data) {
                ArrayList<Request> requests = new ArrayList<>();
                // list(data) yields only the map entries, so a missing or malformed list gives an
                // empty array, not a failure.
                for (Map<String, Object> item : list(data)) {
                    Request request = new Request();
                    // load returns the object typed as Friend, so it is called on its own to keep
                    // the Request type for the array.
                    request.load(item);
                    requests.add(request);
                }
                handler.onSuccess(requests.toArray(new Request[requests.size()]));
            }
        });
    }

    public void getFriendlist(int page, final FriendlistResponseHandler handler) {
        post(indexMethod, listParams(TYPE_FRIENDS, page), handler, new DataReader() {
            @Override
            public void read(Map<String, Object> data) {
                ArrayList<Friend> friends = new ArrayList<>();
                for (Map<String, Object> item : list(data)) {
                    // load returns the same Friend, so it can be added straight away.
                    friends.add(new Friend().load(item));
                }
                handler.onSuccess(friends.toArray(new Friend[friends.size()]));
            }
        });
    }

    /**
     * Ends the friendship with, or the requests between the user and, each of these users.
     */
    public void deleteFriendlist(Integer[] userIds, FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        // All ids go under one key in a single request, so one call removes several users.
        params.put("id_dest_user", userIds);
        post(removeMethod, params, handler, done(handler));
    }

    public void requestFriend(int userId, String comment, FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", userId);
        params.put("comment", comment);
        post(requestMethod, params, handler, done(handler));
    }

    public void acceptFriend(int userId, FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", userId);
        post(acceptMethod, params, handler, done(handler));
    }

    public void declineFriend(int userId, FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", userId);
        post(declineMethod, params, handler, done(handler));
    }

    /**
     * index takes the list type and the page, so getRequests and getFriendlist build the same
     * params with different types.
     */
    private static RequestParams listParams(String type, int page) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("page", page);
        return params;
    }

    /**
     * The map entries of data.list; anything else in it is skipped.
     */
    private static ArrayList<Map<String, Object>> list(Map<String, Object> data) {
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        // Only an ArrayList is read; a missing list or one of another type leaves the result
        // empty.
        if (data.get("list") instanceof ArrayList) {
            for (Object item : (ArrayList) data.get("list")) {
                if (item instanceof Map) {
                    items.add((Map<String, Object>) item);
                }
            }
        }
        return items;
    }

    /**
     * Ignores what data holds: reaching the reader already means no errors and a data map, which
     * is all an action needs to succeed.
     */
    private static DataReader done(final FriendlistResponseHandler handler) {
        return new DataReader() {
            @Override
            public void read(Map<String, Object> data) {
                handler.onSuccess();
            }
        };
    }

    /**
     * Errors in the reply go to onFailure with their texts; a reply without a "data" object and a
     * transport failure give the generic API error.
     */
    private void post(String method, RequestParams params, final FriendlistResponseHandler handler, final DataReader reader) {
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // Errors win even when a data map is present, so the reader never runs on a reply
                // that carries errors.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorsText.add(error.getText());
                    }
                    handler.onFailure(errorsText.toArray(new String[errorsText.size()]));
                } else if (response.get("data") instanceof Map) {
                    reader.read((Map<String, Object>) response.get("data"));
                } else {
                    handler.onFailure(Base.getApiError());
                }
                // The base handler runs after the caller's handler, whichever branch was taken.
                super.onSuccess(response, errors, infos);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // Any errors in a failed reply are not shown; the caller always gets the generic
                // API error.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, infos);
            }
        });
    }
}
