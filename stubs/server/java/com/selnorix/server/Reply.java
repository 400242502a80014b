// A stand-in server replacement for the app's site API, used by tests and the start command: a JSON reply.
package com.selnorix.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reply object as the client reads it: "data", "errors" (a list of texts), "success" (a list of texts),
 * and any other top-level key that a caller reads (put). The HTTP status is 200 unless set.
 */
public class Reply {
    final Map<String, Object> body = new LinkedHashMap<>();
    int status = 200;

    public static Reply data(Object data) {
        return new Reply().put("data", data);
    }

    public static Reply errors(String... texts) {
        return new Reply().put("errors", Arrays.asList(texts));
    }

    public Reply success(String... texts) {
        return put("success", Arrays.asList(texts));
    }

    public Reply put(String key, Object value) {
        body.put(key, value);
        return this;
    }

    public Reply status(int status) {
        this.status = status;
        return this;
    }
}
