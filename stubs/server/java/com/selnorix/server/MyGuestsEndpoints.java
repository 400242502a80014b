// A stand-in server replacement for the app's site API, used by tests and the start command: my guests.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * my_guests/getGuests: one page of the users who viewed my profile (Guests), the latest first, with count, the
 * number of all of them; listing them makes them seen. new_guests counts the views not yet seen.
 */
public final class MyGuestsEndpoints {
    private static final int PER_PAGE = 12;

    private MyGuestsEndpoints() {
    }

    static void register() {
        ApiServer.on("my_guests/getGuests", MyGuestsEndpoints::guests);
        CoreEndpoints.indicator("new_guests", (state, user) -> {
            int count = 0;
            for (Guests.Visit visit : state.part(Guests.class).visits) {
                count += visit.viewed == user.id && !visit.seen ? 1 : 0;
            }
            return count;
        });
    }

    private static Reply guests(Request req) {
        Account me = req.user();
        if (me == null) {
            return Reply.errors(req.text("error_login_required", "Please sign in"));
        }
        List<Guests.Visit> mine = new ArrayList<>();
        for (Guests.Visit visit : req.state.part(Guests.class).visits) {
            if (visit.viewed == me.id && req.state.account(visit.viewer) != null) {
                mine.add(0, visit);
            }
        }
        int from = Math.min(mine.size(), (Math.max(1, req.num("page")) - 1) * PER_PAGE);
        List<Map<String, Object>> users = new ArrayList<>();
        for (Guests.Visit visit : mine.subList(from, Math.min(mine.size(), from + PER_PAGE))) {
            users.add(req.state.account(visit.viewer).data());
            visit.seen = true;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", mine.size());
        data.put("users", users);
        return Reply.data(data);
    }
}
