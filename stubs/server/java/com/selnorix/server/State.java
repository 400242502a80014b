// A stand-in server replacement for the app's site API, used by tests and the start command: its state.
package com.selnorix.server;

import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything the server knows, in memory: accounts, tokens, languages, site properties, modules and uploaded
 * files. The seed fields are read from seed.json; a module keeps its own state in a part (part(Type.class)).
 */
public class State {
    public List<Language> languages = new ArrayList<>();
    public int defaultLanguage;
    public Map<String, Object> properties = new LinkedHashMap<>();
    public List<String> modules = new ArrayList<>();
    public List<Account> users = new ArrayList<>();

    public final transient Map<String, Session> sessions = new HashMap<>();
    public final transient Map<String, Upload> files = new LinkedHashMap<>();
    private final transient Map<Class<?>, Object> parts = new HashMap<>();
    private transient JsonObject seed;

    /** A token: whose it is (0 for a guest) and its active language. */
    public static class Session {
        public final String token = UUID.randomUUID().toString().replace("-", "");
        public int accountId;
        public int langId;
        public String fcmRegistrationId = "";
    }

    /** A site language with the page texts the app reads and the user type names. */
    public static class Language {
        public int id;
        public String code;
        public String name;
        public Map<String, String> userTypes = new LinkedHashMap<>();
        public Map<String, String> pages = new LinkedHashMap<>();

        /** As the client stores a language: every value a string, the id a numeric string. */
        public Map<String, String> info() {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("id", String.valueOf(id));
            info.put("code", code);
            info.put("name", name);
            return info;
        }
    }

    /** An uploaded file, served back at its url. */
    public static class Upload {
        public final String name;
        public final String contentType;
        public final byte[] bytes;

        public Upload(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static State load() {
        try (Reader reader = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = ApiServer.GSON.fromJson(reader, JsonObject.class);
            State state = ApiServer.GSON.fromJson(seed, State.class);
            state.seed = seed;
            return state;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the server seed", e);
        }
    }

    /** A module's own section of seed.json, e.g. seed("kisses", Kiss[].class); null when absent. */
    public <T> T seed(String key, Type type) {
        return seed.has(key) ? ApiServer.GSON.<T>fromJson(seed.get(key), type) : null;
    }

    /** A module's own state, made with its no-argument constructor on first use and dropped by reset. */
    public <T> T part(Class<T> type) {
        Object part = parts.get(type);
        if (part == null) {
            try {
                part = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            parts.put(type, part);
        }
        return type.cast(part);
    }

    public Account account(int id) {
        for (Account account : users) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    public Account accountByEmail(String email) {
        for (Account account : users) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** The language with this id, else the default one. */
    public Language language(int id) {
        Language fallback = null;
        for (Language language : languages) {
            if (language.id == id) {
                return language;
            }
            if (language.id == defaultLanguage) {
                fallback = language;
            }
        }
        return fallback;
    }

    /** A new token for the account (null for a guest), in the given language. */
    public Session open(Account account, int langId) {
        Session session = new Session();
        session.accountId = account == null ? 0 : account.id;
        session.langId = language(langId).id;
        sessions.put(session.token, session);
        return session;
    }

    /** Keeps the file under a new name and gives its absolute url. */
    public String store(Upload upload) {
        String name = (files.size() + 1) + "-" + upload.name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, new Upload(name, upload.contentType, upload.bytes));
        return ApiServer.url("uploads/" + name);
    }

    /** A number, a numeric string or a boolean as an int; anything else gives 0. */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value == null ? 0 : (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
