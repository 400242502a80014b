// A stand-in server replacement for the app's site API, used by tests and the start command: the profile views.
package com.selnorix.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A state part: who viewed whose profile and when, one visit per viewer and profile (the latest), in the order
 * they came. users/view records a view by another user (record).
 */
public class Guests {
    public final List<Visit> visits = new ArrayList<>();

    public static class Visit {
        public int viewer;
        public int viewed;
        public String date;
        public boolean seen;
    }

    /** Records that viewer looked at viewed's profile now; a user's own profile and a guest's look are not kept. */
    public static void record(State state, int viewer, int viewed) {
        if (viewer == 0 || viewer == viewed) {
            return;
        }
        List<Visit> visits = state.part(Guests.class).visits;
        visits.removeIf(visit -> visit.viewer == viewer && visit.viewed == viewed);
        Visit visit = new Visit();
        visit.viewer = viewer;
        visit.viewed = viewed;
        visit.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        visits.add(visit);
    }
}
