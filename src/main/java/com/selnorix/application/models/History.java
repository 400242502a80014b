package com.selnorix.application.models;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selnorix.application.Base;

import java.util.ArrayList;

/**
 * The screens the user went through: each entry is an activity's class name and the extras it was
 * started with. Going back starts the previous entry again, since the name-based starts finish the
 * screen they leave. An entry whose extras hold "no_finish" marks a screen that is left running
 * under the next one, so going back to it only finishes the current screen.
 */
public class History {
    private static History instance = null;
    private ArrayList<Entry> entries = new ArrayList<>();

    public static synchronized History getInstance() {
        if (History.instance == null) {
            History.instance = new History();
        }

        return History.instance;
    }

    /**
     * A screen created again right after itself (recreated, or started once more) replaces its
     * entry instead of adding a second one.
     */
    public void add(String name, Bundle extras) {
        if (!entries.isEmpty() && entries.get(entries.size() - 1).name.equals(name)) {
            entries.remove(entries.size() - 1);
        }
        entries.add(new Entry(name, extras));
    }

    /**
     * Leaves the given screen for the previous one; without a previous one the screen is finished.
     */
    public void back(Activity activity) {
        back(activity, null);
    }

    /**
     * Leaves the current screen for the previous one.
     */
    public void back() {
        back(Base.getInstance().getActivity(), null);
    }

    /**
     * Leaves the current screen for the previous one, which gets these extras on top of its own.
     */
    public void back(Bundle extras) {
        back(Base.getInstance().getActivity(), extras);
    }

    /**
     * The class name of the screen before the current one, or "" when there is none.
     */
    public String getPreviousActivityName() {
        return entries.size() > 1 ? entries.get(entries.size() - 2).name : "";
    }

    public void removeLastActivityFromHistory() {
        if (!entries.isEmpty()) {
            entries.remove(entries.size() - 1);
        }
    }

    public void clear() {
        entries.clear();
    }

    private void back(Activity activity, Bundle extras) {
        if (activity == null) {
            return;
        }

        // The screen's own entry and any entry above it (screens that were left without History)
        // are dropped.
        String name = activity.getClass().getCanonicalName();
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).name.equals(name)) {
                while (entries.size() > i) {
                    entries.remove(entries.size() - 1);
                }
                break;
            }
        }

        if (entries.isEmpty()) {
            activity.finish();
            return;
        }

        Entry previous = entries.get(entries.size() - 1);
        if (extras == null && previous.extras != null && previous.extras.getBoolean("no_finish")) {
            activity.finish();
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(activity, previous.name);
        if (previous.extras != null) {
            intent.putExtras(previous.extras);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        // An instance of the previous screen still in the task is replaced, not stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    private static class Entry {
        final String name;
        final Bundle extras;

        Entry(String name, Bundle extras) {
            this.name = name;
            this.extras = extras;
        }
    }
}
