// A stand-in server replacement for the app's site API, used by tests and the start command: the blacklist.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * blacklist/index and blacklist/remove on the users' blacklists, which start from the "blacklist" entries of
 * seed.json (the app has no way to add one).
 */
public final class BlacklistEndpoints {

    /** Each user's blacklist, newest first. */
    public static class Blacklist {
        public List<Entry> entries;
    }

    /** id_user has put id_dest_user on the blacklist. */
    public static class Entry {
        public int id_user;
        public int id_dest_user;
        public String date;
    }

    private BlacklistEndpoints() {
    }

    static void register() {
        ApiServer.on("blacklist/index", req -> FriendsEndpoints.signedIn(req, user -> {
            List<Entry> entries = entries(req.state, user.id);
            int from = Math.max(req.num("page") - 1, 0) * FriendsEndpoints.PAGE_SIZE;
            List<Object> list = new ArrayList<>();
            for (Entry entry : entries.subList(Math.min(from, entries.size()),
                    Math.min(from + FriendsEndpoints.PAGE_SIZE, entries.size()))) {
                list.add(req.state.account(entry.id_dest_user).data());
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", entries.size());
            data.put("list", list);
            return Reply.data(data);
        }));
        ApiServer.on("blacklist/remove", req -> FriendsEndpoints.signedIn(req, user -> {
            Object value = req.params.get("id_dest_user");
            List<?> dests = value instanceof List ? (List<?>) value : Collections.singletonList(value);
            List<Integer> ids = new ArrayList<>();
            for (Object dest : dests) {
                ids.add(State.toInt(dest));
            }
            boolean removed = false;
            for (Entry entry : entries(req.state, user.id)) {
                if (ids.contains(entry.id_dest_user)) {
                    removed |= all(req.state).remove(entry);
                }
            }
            return removed ? Reply.data(new LinkedHashMap<String, Object>())
                    .put("messages", req.text("blacklist_removed", "Removed from the blacklist"))
                : Reply.errors(req.text("error_not_blacklisted", "This user is not in your blacklist"));
        }));
    }

    /** Whether owner has put target on the blacklist: a profile of owner seen by target is "youBlocked". */
    public static boolean blocked(State state, int owner, int target) {
        for (Entry entry : entries(state, owner)) {
            if (entry.id_dest_user == target) {
                return true;
            }
        }
        return false;
    }

    private static List<Entry> entries(State state, int owner) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : all(state)) {
            if (entry.id_user == owner && state.account(entry.id_dest_user) != null) {
                result.add(entry);
            }
        }
        return result;
    }

    /** All the entries, read from the seed on first use. */
    private static List<Entry> all(State state) {
        Blacklist blacklist = state.part(Blacklist.class);
        if (blacklist.entries == null) {
            Entry[] seed = state.seed("blacklist", Entry[].class);
            blacklist.entries = new ArrayList<>(Arrays.asList(seed == null ? new Entry[0] : seed));
        }
        return blacklist.entries;
    }
}
