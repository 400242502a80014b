package com.selnorix.application.models;

import com.selnorix.application.util.Utils;

import java.util.HashMap;
import java.util.Observable;

/**
 * The drawer counters (new messages, friends, kisses...), keyed by menu option. Observers are told
 * after every change.
 */
public class MainMenu extends Observable {
    private static MainMenu instance = null;
    private HashMap<String, String> indicators = new HashMap<>();

    public static synchronized MainMenu getInstance() {
        if (MainMenu.instance == null) {
            MainMenu.instance = new MainMenu();
        }

        return MainMenu.instance;
    }

    /**
     * The counter of a menu option, or "" when it has none.
     */
    public String getIndicator(String key) {
        String indicator = indicators.get(key);

        return indicator == null ? "" : indicator;
    }

    /**
     * The sum of all counters, shown on the drawer button.
     */
    public int getCount() {
        int count = 0;
        for (String indicator : indicators.values()) {
            count += Utils.toInt(indicator);
        }

        return count;
    }

    public void setIndicators(HashMap<String, String> indicators) {
        this.indicators = indicators;

        setChanged();
        notifyObservers();
    }

    public void clearIndicators() {
        indicators = new HashMap<>();

        setChanged();
        notifyObservers();
    }
}
