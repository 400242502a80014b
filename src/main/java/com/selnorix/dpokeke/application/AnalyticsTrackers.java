/*
 * Keeps one Google Analytics tracker per target, created on first request and cached in a map;
 * initialize must run once before getInstance, which returns null until then.
 */
package com.selnorix.dpokeke.application;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics tracker per target, made on first use.
 */
public class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance = null;
    private final Context context;
    private final Map<Target, Tracker> trackers = new HashMap<>();

    private AnalyticsTrackers(Context context) {
        // Only the application context is held, so the singleton does not keep a screen alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackers(context);
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads asking for one target cannot both create a tracker; every target
     * is built from the same trackerId string.
     */
    public synchronized Tracker get(Target target) {
        if (!trackers.containsKey(target)) {
            trackers.put(target, GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.trackerId)));
        }

        return trackers.get(target);
    }
}
