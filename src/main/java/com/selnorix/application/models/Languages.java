package com.selnorix.application.models;

import com.selnorix.application.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The languages the site offers, as mobile/init sends them under "languages": each value is one
 * language (id, code, name). Observers are told after every change.
 */
public class Languages extends Observable {
    private static Languages instance = null;
    private Map<String, Object> languages = new HashMap<>();

    public static synchronized Languages getInstance() {
        if (Languages.instance == null) {
            Languages.instance = new Languages();
        }

        return Languages.instance;
    }

    public Map<String, Object> get() {
        return languages;
    }

    public void set(Map<String, Object> languages) {
        this.languages = languages;

        setChanged();
        notifyObservers();
    }

    public void clear() {
        languages = new HashMap<>();

        setChanged();
        notifyObservers();
    }

    /**
     * Makes the language with this id the active one, so the next init asks for its texts.
     */
    public void setActiveLanguage(int langId) {
        for (Object value : languages.values()) {
            if (value instanceof Map && Utils.toInt(((Map<?, ?>) value).get("id")) == langId) {
                Language.getInstance().set((Map<String, String>) value);
            }
        }

        setChanged();
        notifyObservers();
    }
}
