package com.selnorix.application.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The active language as mobile/init sends it under "language" (id, code, name). Empty until the
 * first init.
 */
public class Language {
    private static Language instance = null;
    private Map<String, String> language = new HashMap<>();

    public static synchronized Language getInstance() {
        if (Language.instance == null) {
            Language.instance = new Language();
        }

        return Language.instance;
    }

    public Map<String, String> get() {
        return language;
    }

    /**
     * Every value is kept as text, so the id stays the numeric string the callers parse.
     */
    public void set(Map<String, String> language) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) language).entrySet()) {
            values.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        this.language = values;
    }
}
