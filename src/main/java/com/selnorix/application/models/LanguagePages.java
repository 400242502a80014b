package com.selnorix.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The page texts of the active language, as mobile/init sends them under "l". Observers are told
 * after every change, so open screens can set their labels again.
 */
public class LanguagePages extends Observable {
    private static LanguagePages instance = null;
    private Map<String, String> pages = new HashMap<>();

    public static synchronized LanguagePages getInstance() {
        if (LanguagePages.instance == null) {
            LanguagePages.instance = new LanguagePages();
        }

        return LanguagePages.instance;
    }

    /**
     * The server text for the key, or the fallback when there is none.
     */
    public String get(String key, String fallback) {
        String text = pages.get(key);

        return (text == null || text.isEmpty()) ? fallback : text;
    }

    /**
     * The server text for the key, or the key itself when there is none.
     */
    public String get(String key) {
        return get(key, key);
    }

    public Map<String, String> get() {
        return pages;
    }

    /**
     * Values that Gson parsed as numbers are kept as their text.
     */
    public void set(Map<String, String> pages) {
        Map<String, String> texts = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) pages).entrySet()) {
            texts.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        this.pages = texts;

        setChanged();
        notifyObservers();
    }

    public void clear() {
        pages = new HashMap<>();

        setChanged();
        notifyObservers();
    }
}
