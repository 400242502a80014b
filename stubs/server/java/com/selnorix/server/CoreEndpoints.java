// A stand-in server replacement for the app's site API, used by tests and the start command: tokens, mobile, start.
package com.selnorix.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * get_token, mobile/init[/langId], mobile/change_lang, mobile/setFcmRegistrationToken and start/backend.
 * Other modules add the named requests of start/backend (backend) and the counters of its "indicators"
 * request (indicator).
 */
public final class CoreEndpoints {
    /** Counts one indicator, e.g. new_messages, for a logged-in user. */
    public interface Counter {
        int count(State state, Account user);
    }

    /** Answers one named request of start/backend, given the params sent under data[name]. */
    public interface BackendRequest {
        Object handle(Request req, Map<String, Object> params);
    }

    private static final Map<String, Counter> counters = new HashMap<>();
    private static final Map<String, BackendRequest> backendRequests = new HashMap<>();

    private CoreEndpoints() {
    }

    public static synchronized void indicator(String name, Counter counter) {
        counters.put(name, counter);
    }

    public static synchronized void backend(String name, BackendRequest request) {
        backendRequests.put(name, request);
    }

    static void register() {
        ApiServer.on("get_token", CoreEndpoints::token);
        ApiServer.on("mobile/init", req -> {
            State.Language language = req.state.language(State.toInt(req.segment(0)));
            if (String.valueOf(language.id).equals(req.segment(0))) {
                req.session.langId = language.id;
            }
            return Reply.data(init(req));
        });
        ApiServer.on("mobile/change_lang", req -> {
            State.Language language = req.state.language(req.num("lang_id"));
            if (language.id != req.num("lang_id")) {
                return Reply.errors(req.text("error_language", "Unknown language"));
            }
            req.session.langId = language.id;
            return Reply.data(init(req));
        });
        ApiServer.on("mobile/setFcmRegistrationToken", req -> {
            req.session.fcmRegistrationId = req.str("registration_id");
            return Reply.data(new LinkedHashMap<String, Object>());
        });
        ApiServer.on("start/backend", req -> {
            Map<String, Object> replies = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : req.map("data").entrySet()) {
                BackendRequest request = backendRequests.get(entry.getKey());
                replies.put(entry.getKey(), request == null ? new LinkedHashMap<String, Object>()
                    : request.handle(req, asMap(entry.getValue())));
            }
            return Reply.data(replies);
        });
        backend("indicators", (req, params) -> {
            Map<String, Object> counts = new LinkedHashMap<>();
            Account user = req.user();
            for (Object name : asList(params.get("indicators"))) {
                Counter counter = counters.get(String.valueOf(name));
                counts.put(String.valueOf(name), user == null || counter == null ? 0 : counter.count(req.state, user));
            }
            return counts;
        });
        backend("user", (req, params) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            if (req.user() != null && asList(params.get("user")).contains("getAccount")) {
                values.put("account", req.user().balance);
            }
            return values;
        });
    }

    /** Without credentials a guest token; with a user's email and password that user's token. */
    private static Reply token(Request req) {
        String email = req.str("email");
        String password = req.str("password");
        Account account = req.state.accountByEmail(email);
        if (email.isEmpty() && password.isEmpty()) {
            return Reply.data(tokenData(req.state.open(null, 0)));
        }
        if (account != null && account.password.equals(password)) {
            account.fields.put("online_status", "online");
            return Reply.data(tokenData(req.state.open(account, 0)));
        }
        // A 2xx reply with the error, so the client shows it; the fresh guest token keeps its refresh from looping.
        return Reply.data(tokenData(req.state.open(null, 0)))
            .put("errors", Collections.singletonList(req.text("error_login", "Wrong email or password")));
    }

    private static Map<String, Object> tokenData(State.Session session) {
        return Collections.<String, Object>singletonMap("token", session.token);
    }

    /** The settings the app keeps from mobile/init, in the token's language. */
    private static Map<String, Object> init(Request req) {
        State.Language language = req.language();
        Map<String, Object> languages = new LinkedHashMap<>();
        for (State.Language each : req.state.languages) {
            languages.put(String.valueOf(each.id), each.info());
        }
        Map<String, Object> properties = new LinkedHashMap<>(req.state.properties);
        properties.put("userTypes", Collections.singletonMap("option", language.userTypes));
        Map<String, Object> modules = new LinkedHashMap<>();
        for (String module : req.state.modules) {
            modules.put(module, module);
        }
        Account user = req.user();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("l", language.pages);
        data.put("language", language.info());
        data.put("languages", languages);
        data.put("properties", properties);
        data.put("modules", modules);
        data.put("userData", user == null ? false : user.data());
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }
}
