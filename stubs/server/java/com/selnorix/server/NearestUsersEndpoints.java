// A stand-in server replacement for the app's site API, used by tests and the start command: the users near a point.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * nearest_users/searchNearestUsers/order/direction/page[/true]: the other users whose stored position (the lat and
 * lon fields) lies within circle_radius metres of (circle_center_lat, circle_center_lon), by creation (the id) in
 * the given direction; one page, or all of them with "true" (the map). count comes as a string.
 */
public final class NearestUsersEndpoints {
    private static final double EARTH_RADIUS_METRES = 6371000;
    private static final int PER_PAGE = 12;

    private NearestUsersEndpoints() {
    }

    static void register() {
        ApiServer.on("nearest_users/searchNearestUsers", NearestUsersEndpoints::search);
    }

    private static Reply search(Request req) {
        Account me = req.user();
        if (me == null) {
            return Reply.errors(req.text("error_login_required", "Please sign in"));
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(req.str("circle_center_lat"));
            lon = Double.parseDouble(req.str("circle_center_lon"));
        } catch (NumberFormatException e) {
            return Reply.errors("Coordinates not defined");
        }
        List<Account> found = new ArrayList<>();
        for (Account account : req.state.users) {
            if (account != me && !account.field("lat").isEmpty() && !account.field("lon").isEmpty()
                    && distance(lat, lon, Double.parseDouble(account.field("lat")),
                        Double.parseDouble(account.field("lon"))) <= req.num("circle_radius")) {
                found.add(account);
            }
        }
        if ("DESC".equalsIgnoreCase(req.segment(1))) {
            Collections.reverse(found);
        }
        int from = 0;
        int to = found.size();
        if (!"true".equals(req.segment(3))) {
            from = Math.min(found.size(), (Math.max(1, State.toInt(req.segment(2))) - 1) * PER_PAGE);
            to = Math.min(found.size(), from + PER_PAGE);
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (Account account : found.subList(from, to)) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("gid", String.valueOf(account.id));
            user.put("lat", Double.parseDouble(account.field("lat")));
            user.put("lon", Double.parseDouble(account.field("lon")));
            user.put("info", account.outputName());
            user.put("logo", account.field("logo").isEmpty() ? "" : ApiServer.url("uploads/" + account.field("logo")));
            user.put("location", account.field("location"));
            users.add(user);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", String.valueOf(found.size()));
        data.put("users", users);
        return Reply.data(data);
    }

    /** The great-circle distance in metres between two points given in degrees. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }
}
