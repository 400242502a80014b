/*
 * Wraps three mobile API endpoints: init, language change and FCM token registration, each posted
 * through the shared ApiClient singleton. init and changeLanguage turn the asynchronous reply into
 * calls on the caller's MobileResponseHandler. API error messages become a string array passed to
 * onFailure. A map-valued "data" entry is stored through Settings and then both onSuccess
 * overloads fire. Anything else, including transport failure, yields Base.getApiError(). The init
 * reply also copies the user's logo thumbnail and display name into Settings, and calls
 * setFcmRegToken when a user id is present, so the token is posted only after the init reply
 * arrives.
 */
package com.selnorix.dpokeke.application.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.Language;
import com.selnorix.application.models.Languages;
import com.selnorix.application.models.Settings;

import java.util.ArrayList;
import java.util.Map;

public class MobileApiClient {

    /**
     * Endpoint paths handed to ApiClient.post; init(int, ...) may append "/<langId>" to
     * initMethod.
     */
    private static final String initMethod = "mobile/init";
    private static final String changeLanguageMethod = "mobile/change_lang";
    private static final String setFcmTokenMethod = "mobile/setFcmRegistrationToken";

    /**
     * Init application with settings from mobile/init API method
     *
     * @param handler - pass {@link MobileResponseHandler} to call on initialization finish
     */
    public void init(final MobileResponseHandler handler) {
        // The stored language map keeps "id" as a string, so it must be a decimal integer string
        // for parseInt. Without an id, 0 is passed, which sends the request with no language
        // suffix.
        Map<String, String> language = Language.getInstance().get();
        if (language.containsKey("id")) {
            init(Integer.parseInt(language.get("id")), handler);
        } else {
            init(0, handler);
        }
    }

    /**
     * Init application with settings from mobile/init API method
     *
     * @param langId  - Language ID to get data should be loaded from API.
     * @param handler - pass {@link MobileResponseHandler} to call on initialization finish
     */
    public void init(int langId, final MobileResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("is_app", true);
        // Only a positive langId adds a path segment: langId 3 posts to "mobile/init/3", while 0
        // or a negative value posts to plain "mobile/init".
        ApiClient.getInstance().post(initMethod + ((langId > 0) ? "/" + String.valueOf(langId) : ""), params,
                new ApiResponseHandler() {

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                        // Server-reported errors win over any data in the same reply; their texts
                        // are collected into a String array for onFailure.
                        if (!error.isEmpty()) {
                            ArrayList<String> errors = new ArrayList<>();
                            for (ApiMessage e : error) {
                                errors.add(e.getText());
                            }
                            handler.onFailure(errors.toArray(new String[errors.size()]));
                            errors.clear();
                        } else if (response.containsKey("data") && (response.get("data") instanceof LinkedTreeMap)) {
                            Map<String, Object> data = (Map<String, Object>) response.get("data");
                            // The whole data object is persisted before the optional user fields
                            // are read, so Settings gets the new values even when none of the
                            // nested keys exist.
                            Settings.getInstance().save(data);
                            // Walks userData.media.user_logo.thumbs.big one level at a time; a
                            // missing or non-object level just skips the logo without failing the
                            // init.
                            if (data.containsKey("userData") && (data.get("userData") instanceof LinkedTreeMap)) {
                                Map<String, Object> userData = (Map<String, Object>) data.get("userData");
                                if (userData.containsKey("media") && (userData.get("media") instanceof LinkedTreeMap)) {
                                    Map<String, Object> media = (Map<String, Object>) userData.get("media");
                                    if (media.containsKey("user_logo") && (media.get("user_logo") instanceof LinkedTreeMap)) {
                                        Map<String, Object> userLogo = (Map<String, Object>) media.get("user_logo");
                                        if (userLogo.containsKey("thumbs") && (userLogo.get("thumbs") instanceof LinkedTreeMap)) {
                                            Map<String, Object> thumbs = (Map<String, Object>) userLogo.get("thumbs");
                                            if (thumbs.containsKey("big") && (thumbs.get("big") instanceof String))
                                                Settings.getInstance().setUserLogo((String) thumbs.get("big"));
                                        }
                                    }
                                }
                                // The display name is stored only when output_name is a String;
                                // otherwise the previous value in Settings is left as it was.
                                if (userData.containsKey("output_name") && (userData.get("output_name") instanceof String)) {
                                    Settings.getInstance().setUserName((String) userData.get("output_name"));
                                }
                                // Set registration ID for FCM API
                                if (userData.containsKey("id") && (userData.get("id") instanceof String)) {
                                    setFcmRegToken(String.valueOf(userData.get("id")));
                                }
                            }
                            // Both handler overloads are called, the map one first, and only on
                            // the path where the reply carries map data.
                            handler.onSuccess(response);
                            handler.onSuccess();
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                        // The base handler's onSuccess runs after the caller's handler in every
                        // branch, including the error branches.
                        super.onSuccess(response, error, success);
                    }


                    @Override
                    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                        // On transport or parsing failure the server messages are not forwarded;
                        // the caller only gets the generic API error.
                        handler.onFailure(Base.getApiError());
                        super.onFailure(response, error, success);
                    }
                });
    }

    /**
     * Change language
     *
     * @param langId  - Language ID to change
     * @param handler - pass {@link MobileResponseHandler} to call on language change finish
     */
    public void changeLanguage(final int langId, final MobileResponseHandler handler) {
        // lang_id travels in the POST body, unlike init, which puts the language id in the path.
        RequestParams params = new RequestParams();
        params.put("lang_id", langId);
        params.put("is_app", true);
        ApiClient.getInstance().post(changeLanguageMethod, params,
                new ApiResponseHandler() {

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                        if (!error.isEmpty()) {
                            ArrayList<String> errors = new ArrayList<>();
                            for (ApiMessage e : error) {
                                errors.add(e.getText());
                            }
                            handler.onFailure(errors.toArray(new String[errors.size()]));
                            errors.clear();
                        } else if (response.containsKey("data") && (response.get("data") instanceof LinkedTreeMap)) {
                            Settings.getInstance().save((Map<String, Object>) response.get("data"));
                            // The active language switches locally only after the server returns
                            // data, so a failed request leaves the previous language active.
                            Languages.getInstance().setActiveLanguage(langId);
                            handler.onSuccess(response);
                            handler.onSuccess();
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                        super.onSuccess(response, error, success);
                    }

                    @Override
                    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                        handler.onFailure(Base.getApiError());
                        super.onFailure(response, error, success);
                    }
                });
    }

    /**
     * Change fcm token for API
     */
    public void setFcmRegToken(String userId) {
        String fcmRegToken = Settings.getInstance().getFcmRegToken();
        // Nothing is posted unless both a stored FCM token and a non-empty userId exist; userId
        // only gates the call and only the token is sent.
        if (fcmRegToken != null && !fcmRegToken.equals("") && userId != null && !userId.equals("")) {
            RequestParams params = new RequestParams();
            params.put("registration_id", fcmRegToken);

            // A plain ApiResponseHandler is passed, so the outcome is reported to no caller.
            ApiClient.getInstance().post(setFcmTokenMethod, params, new ApiResponseHandler());

        }
    }


}
