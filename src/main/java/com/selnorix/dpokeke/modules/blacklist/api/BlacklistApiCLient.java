/*
 * Fetches a user's blacklist page by page and removes users from it by sending requests through
 * the shared ApiClient and turning each raw response map into calls on a BlacklistResponseHandler.
 * Each request builds RequestParams, posts them to a fixed method path, and hands the reply to an
 * anonymous ApiResponseHandler. That handler checks server-reported errors first and only then
 * checks the payload's shape. getInstance lazily creates and returns one shared instance, which
 * holds only the two method paths.
 */
package com.selnorix.dpokeke.modules.blacklist.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.modules.blacklist.handlers.BlacklistResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class BlacklistApiCLient {

    private static BlacklistApiCLient instance = null;

    private String getMethod = "blacklist/index";
    private String deleteMethod = "blacklist/remove";

    /**
     * Synchronized so that two threads calling this on first use cannot each create their own
     * instance.
     */
    public static synchronized BlacklistApiCLient getInstance() {
        if(instance == null) {
            instance = new BlacklistApiCLient();
        }
        return instance;
    }

    /**
     * Convenience form that always asks the server for formatted output.
     */
    public void getList(int page, final BlacklistResponseHandler handler) {
        getList(page, true, handler);
    }

    public void getList(int page, boolean formatted, final BlacklistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("formatted", formatted);

        ApiClient.getInstance().post(getMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // Server-reported errors take precedence: their texts go to onFailure as an array
                // and the payload is never read.
                if(!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for(ApiMessage error : errors) {
                        errorsText.add(error.getText());
                    }
                    handler.onFailure(errorsText.toArray(new String[errorsText.size()]));
                    errorsText.clear();
                } else {
                    // The payload must sit under "data" as a Gson LinkedTreeMap, which is how a
                    // JSON object arrives; any other shape gets the generic API error.
                    if(data.containsKey("data") && data.get("data") instanceof LinkedTreeMap) {
                        Map<String, Object> dataArray = (Map<String, Object>)data.get("data");
                        // Both a non-null "count" and a list under "list" are required, so a
                        // response that has the list but no count still ends in onFailure.
                        if(dataArray.containsKey("count") && dataArray.get("count") != null && dataArray.containsKey("list") && dataArray.get("list") instanceof ArrayList) {
                            ArrayList list = (ArrayList)dataArray.get("list");

                            ArrayList<User> records = new ArrayList<>();
                            // Items that are not JSON objects are skipped, so records can be
                            // shorter than the server's list while count is passed on unchanged.
                            // For example, a list of three with one plain string yields two users.
                            for(Object item : list) {
                                if(item instanceof LinkedTreeMap) {
                                    records.add(new User().load((LinkedTreeMap<String, Object>) item));
                                }
                            }
                            list.clear();
                            int count = Utils.toInt(dataArray.get("count"));
                            handler.onSuccess(records.toArray(new User[records.size()]), count);
                            records.clear();
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                        dataArray.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                // Runs on every success path after the handler callback. By this point the nested
                // list and map inside data have been emptied.
                super.onSuccess(data, errors, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // On a transport-level failure the server's own messages are dropped and only the
                // generic API error is reported.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, infos);
            }
        });
    }

    public void delete(Integer[] userIds, final BlacklistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", userIds);

        ApiClient.getInstance().post(deleteMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                // Same error precedence as in getList: any server error means no success callback.
                if(!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for(ApiMessage error : errors) {
                        errorsText.add(error.getText());
                    }
                    handler.onFailure(errorsText.toArray(new String[errorsText.size()]));
                    errorsText.clear();
                } else {
                    // A string under "messages" goes to onSuccess(String); a missing or non-string
                    // value calls the no-argument onSuccess. Unlike getList, this path does not
                    // call super.onSuccess.
                    if(data.containsKey("messages") && data.get("messages") instanceof String) {
                        handler.onSuccess((String)data.get("messages"));
                    } else {
                        handler.onSuccess();
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, infos);
            }
        });
    }

}
