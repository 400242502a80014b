// A stand-in server replacement for the app's site API, used by tests and the start command: one API call.
package com.selnorix.server;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One call: the registered path, the path segments after it, the params (bracketed keys already turned into
 * nested maps and lists), the uploaded files, the state and the token's session (null for get_token).
 */
public class Request {
    public final String path;
    public final List<String> segments;
    public final Map<String, Object> params;
    public final Map<String, State.Upload> files;
    public final State state;
    public final State.Session session;

    Request(String path, List<String> segments, Map<String, Object> params, Map<String, State.Upload> files,
            State state, State.Session session) {
        this.path = path;
        this.segments = segments;
        this.params = params;
        this.files = files;
        this.state = state;
        this.session = session;
    }

    /** The token's user, or null for a guest. */
    public Account user() {
        return session == null ? null : state.account(session.accountId);
    }

    /** The token's active language. */
    public State.Language language() {
        return state.language(session == null ? 0 : session.langId);
    }

    public String segment(int index) {
        return index < segments.size() ? segments.get(index) : "";
    }

    /** A plain param as text, "" when it is missing. */
    public String str(String name) {
        Object value = params.get(name);
        return value == null ? "" : String.valueOf(value);
    }

    /** A param as a whole number, 0 when it is missing or not a number. */
    public int num(String name) {
        return State.toInt(params.get(name));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> map(String name) {
        Object value = params.get(name);
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    /** A page text of the token's language, for the server's own messages. */
    public String text(String key, String fallback) {
        String text = language().pages.get(key);
        return text == null ? fallback : text;
    }
}
