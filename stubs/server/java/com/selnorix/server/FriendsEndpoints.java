// A stand-in server replacement for the app's site API, used by tests and the start command: friends.
package com.selnorix.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.function.Function;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * friendlist/count, index, request, accept, decline and remove on links between two users: a request while
 * pending, a friendship once accepted. The new_friends indicator counts the requests a user has been sent.
 */
public final class FriendsEndpoints {
    static final int PAGE_SIZE = 20;

    /** The links between users, newest first. */
    public static class Friends {
        public final List<Link> links = new ArrayList<>();
    }

    /** A request from one user to another, or, once accepted, their friendship. */
    public static class Link {
        public int from;
        public int to;
        public String comment = "";
        public String date = now();
        public boolean accepted;
    }

    private FriendsEndpoints() {
    }

    static void register() {
        ApiServer.on("friendlist/count", req -> signedIn(req, user -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", list(req.state, user.id, req.str("type")).size());
            return Reply.data(data);
        }));
        ApiServer.on("friendlist/index", req -> signedIn(req, user -> {
            List<Link> links = list(req.state, user.id, req.str("type"));
            int from = Math.max(req.num("page") - 1, 0) * PAGE_SIZE;
            List<Object> page = new ArrayList<>();
            for (Link link : links.subList(Math.min(from, links.size()), Math.min(from + PAGE_SIZE, links.size()))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("user", req.state.account(link.from == user.id ? link.to : link.from).data());
                item.put("date_update", link.date);
                item.put("comment", link.comment);
                page.add(item);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", links.size());
            data.put("list", page);
            return Reply.data(data);
        }));
        ApiServer.on("friendlist/request", req -> signedIn(req, user -> {
            int dest = req.num("id_dest_user");
            if (dest == user.id || req.state.account(dest) == null) {
                return Reply.errors(req.text("error_friend_user", "This user can't be added"));
            }
            if (!"none".equals(relation(req.state, user.id, dest)) || BlacklistEndpoints.blocked(req.state, dest, user.id)) {
                return Reply.errors(req.text("error_friend_request", "You can't send this user a friend request"));
            }
            Link link = new Link();
            link.from = user.id;
            link.to = dest;
            link.comment = req.str("comment");
            friends(req.state).links.add(0, link);
            return Reply.data(new LinkedHashMap<String, Object>());
        }));
        ApiServer.on("friendlist/accept", req -> answer(req, true));
        ApiServer.on("friendlist/decline", req -> answer(req, false));
        ApiServer.on("friendlist/remove", req -> signedIn(req, user -> {
            Object ids = req.params.get("id_dest_user");
            List<?> dests = ids instanceof List ? (List<?>) ids : Collections.singletonList(ids);
            boolean removed = false;
            for (Object dest : dests) {
                removed |= friends(req.state).links.remove(link(req.state, user.id, State.toInt(dest)));
            }
            return removed ? Reply.data(new LinkedHashMap<String, Object>())
                : Reply.errors(req.text("error_not_friend", "This user is not in your friend list"));
        }));
        CoreEndpoints.indicator("new_friends", (state, user) -> list(state, user.id, "requests").size());
    }

    /**
     * How user a stands to user b: "friends", "request_out" (a asked b), "request_in" (b asked a) or "none".
     * A profile of b seen by a can add a friend on "none", accept or decline on "request_in", delete the
     * friend on "friends" and cancel the request on "request_out".
     */
    public static String relation(State state, int a, int b) {
        Link link = link(state, a, b);
        return link == null ? "none" : link.accepted ? "friends" : link.from == a ? "request_out" : "request_in";
    }

    /** Accepting turns the request the user was sent into a friendship; declining drops it. */
    private static Reply answer(Request req, boolean accept) {
        return signedIn(req, user -> {
            Link link = link(req.state, user.id, req.num("id_dest_user"));
            if (link == null || link.accepted || link.to != user.id) {
                return Reply.errors(req.text("error_no_friend_request", "There is no friend request from this user"));
            }
            if (accept) {
                link.accepted = true;
                link.date = now();
            } else {
                friends(req.state).links.remove(link);
            }
            return Reply.data(new LinkedHashMap<String, Object>());
        });
    }

    /** The user's friends ("friends") or the requests the user was sent ("requests"). */
    private static List<Link> list(State state, int user, String type) {
        List<Link> result = new ArrayList<>();
        for (Link link : friends(state).links) {
            if ("friends".equals(type) ? link.accepted && (link.from == user || link.to == user)
                : !link.accepted && link.to == user) {
                result.add(link);
            }
        }
        return result;
    }

    private static Link link(State state, int a, int b) {
        for (Link link : friends(state).links) {
            if (link.from == a && link.to == b || link.from == b && link.to == a) {
                return link;
            }
        }
        return null;
    }

    private static Friends friends(State state) {
        return state.part(Friends.class);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Runs the call for a signed-in user; a guest gets an error. */
    static Reply signedIn(Request req, Function<Account, Reply> call) {
        Account user = req.user();
        return user == null ? Reply.errors(req.text("error_sign_in", "Sign in first")) : call.apply(user);
    }
}
