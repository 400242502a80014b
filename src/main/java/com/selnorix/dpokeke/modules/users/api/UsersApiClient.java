/*
 * Wraps the users endpoints of the remote API as asynchronous calls. Each public method fills a
 * RequestParams, sends it through the shared ApiClient singleton to a fixed endpoint path, and
 * turns the raw map response into calls on a UsersResponseHandler. The response callbacks follow
 * one order: a non-empty server error list becomes onFailure with the error texts; a missing
 * expected key becomes onFailure with Base.getApiError(); parts that fail to cast or load are sent
 * to Base.crashReport and replaced with empty defaults or skipped; the parent ApiResponseHandler
 * callback runs at the end. Transport-level failures reach the caller as onFailure with the
 * generic API error.
 */
package com.selnorix.dpokeke.modules.users.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.fieldeditor.FieldFabric;
import com.selnorix.application.fieldeditor.Section;
import com.selnorix.application.models.Language;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;
import com.selnorix.dpokeke.modules.users.models.UserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-call state of its own, only endpoint path constants, so the single shared instance
 * can serve overlapping requests; results arrive only through the handler passed to each call.
 */
public class UsersApiClient {
    private static final String ERROR_API_GID = "USERS_API";

    private static UsersApiClient instance;
    /**
     * Lazily creates the one instance on first use; synchronized so two threads calling at once
     * cannot both see null and build two instances.
     */
    public static synchronized UsersApiClient getInstance()
    {
        if (instance == null) {
            instance = new UsersApiClient();
        }
        return instance;
    }

    /**
     * Used only by the overload of getUser that takes a raw ApiResponseHandler.
     */
    private static final String getMapMethod = "users/getMap";

    /**
     * Passes the caller's handler straight to ApiClient, so the caller gets the unparsed response
     * map; the user id goes out as "user_id", whereas the view overload sends "id". Which overload
     * runs depends on the static type of the handler argument.
     */
    public void getUser(int user_id, ApiResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("user_id", user_id);

        ApiClient.getInstance().post(getMapMethod, params, handler);
    }

    private static final String viewMethod = "users/view";

    /**
     * Expects the response shape data.user plus an optional data.sections map; on success the
     * handler is called twice, first with the user alone and then with the user and its sections.
     */
    public void getUser(int user_id, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("id", user_id);

        ApiClient.getInstance().post(viewMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Server-reported errors win over any payload, even when "data" is also present.
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    // toArray copies the texts into a new array, so clearing the list afterwards
                    // does not affect what the handler received.
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> _data = null;
                    try {
                        // The generic cast is unchecked; only a value that is not a Map at all
                        // throws here, and a JSON null leaves _data null.
                        _data = (Map<String, Object>)data.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (_data == null) {
                        // Falling back to an empty map lets the containsKey check below report a
                        // missing user instead of throwing a NullPointerException.
                        _data = new LinkedTreeMap<>();
                    }
                    if (!_data.containsKey("user")) {
                        // A missing user is reported with an empty message array rather than the
                        // generic API error, so the handler receives no text to show.
                        handler.onFailure(new String[0]);
                    } else {
                        User user = new User();
                        try {
                            user.load((Map<String, Object>) _data.get("user"));
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }
                        // An id of 0 after loading, whether the payload had no id or load threw
                        // part way, is treated the same as a missing user.
                        if (user.getId() == 0) {
                            handler.onFailure(new String[0]);
                        } else {
                            Map<String, Map<String, Object>> _fields = null;
                            try {
                                _fields = (Map<String, Map<String, Object>>) _data.get("sections");
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                            if (_fields == null) {
                                _fields = new LinkedTreeMap<>();
                            }
                            ArrayList<Section> sections = new ArrayList<>();
                            // Only the map values are used; the section keys are ignored. A
                            // section whose load throws is reported and left out, so fewer
                            // sections than entries can reach the handler.
                            for (Map.Entry<String, Map<String, Object>> _field : _fields.entrySet()) {
                                try {
                                    sections.add(new Section().load(_field.getValue()));
                                } catch (Exception e) {
                                    Base.crashReport(e, CrashLoggingLevel.API);
                                }
                            }
                            // Clearing empties the nested map inside the response object itself,
                            // so the parent callback below sees the "data" entry with its contents
                            // removed.
                            _fields.clear();
                            handler.onSuccess(user);
                            handler.onSuccess(user, sections.toArray(new Section[sections.size()]));
                            sections.clear();
                        }
                    }
                    // The response's "data" map is emptied on every branch that reaches here,
                    // including the failure branches above.
                    _data.clear();
                }
                // Runs after the handler on every branch, so any work in the parent callback
                // happens only after the caller's handler has returned.
                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // The server's error list is not inspected on transport failure; the caller always
                // gets the generic API error.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String searchMethod = "users/search";
    /**
     * Pages are numbered from 1, and each page defaults to 12 items.
     */
    private static final int pageDefault = 1;
    private static final int perPageDefault = 12;

    /**
     * Shorter overloads fill in an empty filter map, page 1 and 12 items per page before
     * delegating to the full form.
     */
    public void getUsers(final UsersResponseHandler handler) {
        getUsers(new HashMap<String, String>(), pageDefault, perPageDefault, handler);
    }
    public void getUsers(int page, final UsersResponseHandler handler) {
        getUsers(new HashMap<String, String>(), page, perPageDefault, handler);
    }
    public void getUsers(HashMap<String, String> filters, int page, final UsersResponseHandler handler) {
        getUsers(filters, page, perPageDefault, handler);
    }
    /**
     * Filters are copied as plain request fields first, and "page" and "items_on_page" are put
     * afterwards, so they take precedence over a filter that uses either name.
     */
    public void getUsers(HashMap<String, String> filters, int page_number, int page_size, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            params.put(filter.getKey(), filter.getValue());
        }
        params.put("page", page_number);
        params.put("items_on_page", page_size);

        ApiClient.getInstance().post(searchMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> _data = null;
                    try {
                        _data = (Map<String, Object>)data.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (_data == null) {
                        _data = new LinkedTreeMap<>();
                    }
                    int total = 0;
                    try {
                        // Reads data.page_data.total_rows through its string form so that both
                        // JSON numbers, which Gson yields as doubles (24 becomes "24.0", then
                        // 24.0f, then 24), and numeric strings such as "24" parse. A missing
                        // page_data throws inside the try and leaves total at 0.
                        total = (int)Float.parseFloat(String.valueOf(((Map<String, Object>)_data.get("page_data")).get("total_rows")));
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    // A total of 0 skips reading "users" entirely, even if the list is present,
                    // and the handler is called twice with an empty array.
                    if (total == 0) {
                        handler.onSuccess(new User[0]);
                        handler.onSuccess(new User[0], 0);
                    } else {
                        ArrayList<Map<String, Object>> _users = null;
                        try {
                            _users = (ArrayList<Map<String, Object>>)_data.get("users");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }
                        if (_users == null) {
                            _users = new ArrayList<>();
                        }
                        ArrayList<User> users = new ArrayList<>();
                        // A user whose load throws is reported and dropped, so the array can be
                        // shorter than the entries received.
                        for (Map<String, Object> _user : _users) {
                            User user = new User();
                            try {
                                users.add(user.load(_user));
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                        }
                        _users.clear();
                        // The total passed with the second call is the server-wide row count, not
                        // the array length. For example, 30 matches with 12 per page give an array
                        // of up to 12 users and a total of 30.
                        handler.onSuccess(users.toArray(new User[users.size()]));
                        handler.onSuccess(users.toArray(new User[users.size()]), total);
                        users.clear();
                    }
                    _data.clear();
                }
                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String saveMethod = "users/save";

    /**
     * Saves the "personal" section. Optional values are sent only when set, so leaving a field
     * unset keeps whatever the server already has.
     */
    public void save(User user, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("section", "personal");

        int id = user.getId();
        // Without an id the request carries no target user; ids of 0 or below are never sent.
        if (id > 0) {
            params.put("id", id);
        }
        UserType lookingFor = user.getLookingFor();
        if (lookingFor != null && !lookingFor.getCode().isEmpty()) {
            params.put("looking_user_type", lookingFor.getCode());
        }
        String nickname = user.getNickname();
        if (nickname != null && !nickname.isEmpty()) {
            params.put("nickname", nickname);
        }
        String fname = user.getFirstName();
        // First name and surname are sent whenever they are non-null, even when empty, unlike the
        // nickname, which is skipped when empty.
        if (fname != null) {
            params.put("fname", fname);
        }
        String sname = user.getSurname();
        if (sname != null) {
            params.put("sname", sname);
        }
        int age_min = user.getAgeMin();
        // Age limits, region and city are sent only when positive, so 0 means "not given" and
        // cannot be sent as a value.
        if (age_min > 0) {
            params.put("age_min", age_min);
        }
        int age_max = user.getAgeMax();
        if (age_max > 0) {
            params.put("age_max", age_max);
        }
        String country = user.getCountryCode();
        if (country != null && !country.isEmpty()) {
            params.put("id_country", country);
        }
        int region = user.getRegionId();
        if (region > 0) {
            params.put("id_region", region);
        }
        int city = user.getCityId();
        if (city > 0) {
            params.put("id_city", city);
        }
        Boolean deleteAvatar = user.getIconDelete();
        if (deleteAvatar) {
            params.put("user_icon_delete", "1");
        }
        // The icon is uploaded only when it changed and is not being deleted
        Bitmap image = user.getIcon().getImage();
        if (image != null && !deleteAvatar && user.needSaveUserLogo) {
            // The bitmap is encoded as PNG bytes by Base.asByteArray and sent as a multipart file
            // part named "user_icon".
            params.put("user_icon", Base.asByteArray(image, Bitmap.CompressFormat.PNG), "image.png", "image/png");
        }

        ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else {
                    // A save with no errors reports plain success; nothing in the response payload
                    // is read.
                    handler.onSuccess();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String registerMethod = "users/registration";

    /**
     * Every entry of the map becomes a request field. Inside the callback below, the name data
     * refers to the response map and hides this parameter.
     */
    public void register(HashMap<String, String> data, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> _data : data.entrySet()) {
            params.put(_data.getKey(), _data.getValue());
        }
        // Put after the copy loop, so the repeated password always equals "password" and overrides
        // any "repassword" the caller supplied; with no "password" key it is null.
        params.put("repassword", data.get("password"));

        ApiClient.getInstance().post(registerMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else if (!data.containsKey("code")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    String code = "";
                    try {
                        // If "code" is not a String the cast throws, the exception is reported,
                        // and the handler receives an empty code.
                        code = (String)data.get("code");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }

                    // Anything other than an ArrayList under "messages" becomes an empty list; the
                    // elements are assumed to be strings, which the cast does not check.
                    ArrayList<String> messages_text = data.get("messages") instanceof ArrayList ? (ArrayList<String>)data.get("messages") : new ArrayList<String>();
                    handler.onSuccess(code, messages_text.toArray(new String[messages_text.size()]));
                    messages_text.clear();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Goes through ApiClient.requestToken with the credentials instead of posting to a users
     * endpoint. Success carries no data, so any token the response holds is handled inside
     * ApiClient, not here.
     */
    public void login(String username, String password, final UsersResponseHandler handler)
    {
        ApiClient.getInstance().requestToken(username, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String logoutMethod = "users/logout";

    public void logout(final UsersResponseHandler handler)
    {
        // The request needs no fields; the empty params are still required by post.
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(logoutMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else {
                    // Stored logins are reset only after an error-free response, so a logout the
                    // server rejects leaves the client logged in.
                    ApiClient.resetLogins();

                    handler.onSuccess();
                }
                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Shared by changeEmail and changePassword; the "contact_save" or "password_save" flag tells
     * the server which settings block is being saved.
     */
    private static final String settingsMethod = "users/settings";

    public void changeEmail(String email, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("email", email);
        // The flag goes out as the string form of true.
        params.put("contact_save", true);

        ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> _messages = null;
                    try {
                        // A "messages" value that is present but null ends up as an empty message
                        // array after the fallback below.
                        _messages = (ArrayList<String>)data.get("messages");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (_messages == null) {
                        _messages = new ArrayList<>();
                    }
                    handler.onSuccess(_messages.toArray(new String[_messages.size()]));
                    _messages.clear();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Both password strings go to the server as given, and the server decides whether they match.
     */
    public void changePassword(String password, String repassword, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("password", password);
        params.put("repassword", repassword);
        params.put("password_save", true);

        ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> _messages = null;
                    try {
                        _messages = (ArrayList<String>)data.get("messages");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (_messages == null) {
                        _messages = new ArrayList<>();
                    }
                    handler.onSuccess(_messages.toArray(new String[_messages.size()]));
                    _messages.clear();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String confirmMethod = "users/confirm";

    public void confirm(String code, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        // The code goes to the server unchanged; on success the handler receives the server's
        // message texts.
        params.put("code", code);

        ApiClient.getInstance().post(confirmMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> _messages = null;
                    try {
                        _messages = (ArrayList<String>)data.get("messages");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (_messages == null) {
                        _messages = new ArrayList<>();
                    }
                    handler.onSuccess(_messages.toArray(new String[_messages.size()]));
                    _messages.clear();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String profileMethod = "users/profile";

    public void getSection(String code, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        // The current user's id comes from the stored user data through its string form, so a
        // stored 15.0 or "15" both become 15. Missing user data or a missing id throws here,
        // before any request is sent.
        params.put("id", (int)Double.parseDouble(String.valueOf(Settings.getInstance().getUserData().get("id"))));
        params.put("section", code);
        // The language id is cast to String before parsing, so it must be stored as a String such
        // as "2" or "2.0"; any other type throws here, before any request is sent.
        params.put("lang_id", (int)Double.parseDouble((String) Language.getInstance().get().get("id")));

        ApiClient.getInstance().post(profileMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> _data = null;
                    try {
                        _data = (Map<String, Object>)data.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (_data == null) {
                        _data = new LinkedTreeMap<>();
                    }
                    // Unlike getUser, a missing "fields_data" entry is reported with the generic
                    // API error rather than an empty message array.
                    if (!_data.containsKey("fields_data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Map<String, Object>> _fields = null;
                        try {
                            _fields = (Map<String, Map<String, Object>>) _data.get("fields_data");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }
                        if (_fields == null) {
                            _fields = new LinkedTreeMap<>();
                        }
                        ArrayList<BaseField> fields = new ArrayList<>();
                        for (Map.Entry<String, Map<String, Object>> _field : _fields.entrySet()) {
                            try {
                                // FieldFabric.loadField builds the concrete BaseField for each
                                // entry; an entry it cannot load is reported and left out of the
                                // array passed to the handler.
                                fields.add(FieldFabric.loadField(_field.getValue()));
                            } catch (Exception e) {
                                Base.crashReport(e, CrashLoggingLevel.API);
                            }
                        }
                        _fields.clear();
                        handler.onSuccess(fields.toArray(new BaseField[fields.size()]));
                        fields.clear();
                    }
                    _data.clear();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Posts to the same endpoint as save, but the section name and field list come from the
     * caller; each field is sent under its own field name with its code value.
     */
    public void saveSection(int id, String section, BaseField[] fields, final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put("section", section);
        // An id of 0 or below is not sent, as in save.
        if (id > 0) {
            params.put("id", id);
        }
        for (BaseField field : fields) {
            params.put(field.getField(), field.getCodeValue());
        }

        ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else {
                    handler.onSuccess();
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    private static final String availableUserActivateInSearchMethod = "users/available_user_activate_in_search";

    public void availableUserActivateInSearch(final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();

        // The request has no fields; the decision is made from the server's reply alone.
        ApiClient.getInstance().post(availableUserActivateInSearchMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else {
                    // There is no separate check for a "data" key; a missing or null "data"
                    // becomes an empty map and then fails the key check below with the generic API
                    // error.
                    Map<String, Object> data_ = null;
                    try {
                        data_ = (Map<String, Object>)data.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (data_ == null) {
                        data_ = new LinkedTreeMap<>();
                    }
                    if (!data_.containsKey("content_buy_block") || !data_.containsKey("available")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        // Boolean.parseBoolean yields true only for the text "true" in any case. A
                        // JSON true gives "true", but a numeric 1 gives "1.0" and reads as false.
                        boolean user_block = Boolean.parseBoolean(String.valueOf(data_.get("content_buy_block")));
                        // The number is parsed through its string form, so 1, 1.0 and "1" all
                        // count as available; a value that is not numeric throws
                        // NumberFormatException out of this callback before the handler or the
                        // parent callback runs.
                        boolean user_available = ((int)Double.parseDouble(String.valueOf(data_.get("available"))) == 1);

                        // The handler gets true only when the user is available and not blocked.
                        // For example, available 1 with content_buy_block false gives true, while
                        // available 1 with content_buy_block true gives false.
                        handler.onSuccess((user_available && !user_block));
                    }
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }
    private static final String activateUserActivateInSearchMethod = "users/activate_user_activate_in_search";

    /**
     * Posts to the activate endpoint and reads the reply exactly as availableUserActivateInSearch
     * does, so the handler gets the resulting state as one boolean.
     */
    public void activateUserActivateInSearch(final UsersResponseHandler handler)
    {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(activateUserActivateInSearchMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                if (!errors.isEmpty()) {
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        error_messages.add(error.getText());
                    }
                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));
                    error_messages.clear();
                } else {
                    Map<String, Object> data_ = null;
                    try {
                        data_ = (Map<String, Object>)data.get("data");
                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.API);
                    }
                    if (data_ == null) {
                        data_ = new LinkedTreeMap<>();
                    }
                    // Both keys must be present; either one missing gives the generic API error,
                    // even though the activate request itself raised no errors.
                    if (!data_.containsKey("content_buy_block") || !data_.containsKey("available")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        boolean user_block = Boolean.parseBoolean(String.valueOf(data_.get("content_buy_block")));
                        boolean user_available = ((int)Double.parseDouble(String.valueOf(data_.get("available"))) == 1);

                        // Reports the state after activation, so a false result can mean the
                        // activation did not take effect or the user is blocked; the two cases are
                        // not told apart.
                        handler.onSuccess((user_available && !user_block));
                    }
                }

                super.onSuccess(data, errors, messages);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }
}
