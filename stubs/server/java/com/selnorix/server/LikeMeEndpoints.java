// A stand-in server replacement for the app's site API, used by tests and the start command: the like-me game.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * like_me/getUsers, like_me/likeUser and like_me/getMatches. The game offers the other users with a photo whom
 * the user has neither liked nor been shown since the last reload; two users who like each other match.
 */
public final class LikeMeEndpoints {

    /** Per user id: the ids liked, and the ids shown. */
    public static class Likes {
        public final Map<Integer, Set<Integer>> liked = new HashMap<>();
        public final Map<Integer, Set<Integer>> shown = new HashMap<>();

        public Set<Integer> liked(int id) {
            return liked.computeIfAbsent(id, k -> new HashSet<>());
        }

        Set<Integer> shown(int id) {
            return shown.computeIfAbsent(id, k -> new HashSet<>());
        }
    }

    private LikeMeEndpoints() {
    }

    static void register() {
        ApiServer.on("like_me/getUsers", req -> {
            Account user = req.user();
            if (user == null) {
                return Reply.errors("Sign in first").status(403);
            }
            Likes likes = req.state.part(Likes.class);
            if (req.num("reload") != 0) {
                likes.shown(user.id).clear();
            }
            List<Account> users = new ArrayList<>();
            for (Account other : req.state.users) {
                if (other != user && !other.field("logo").isEmpty() && !likes.liked(user.id).contains(other.id)
                        && likes.shown(user.id).add(other.id)) {
                    users.add(other);
                }
            }
            return users(users);
        });
        ApiServer.on("like_me/likeUser", req -> {
            Account user = req.user();
            Account liked = req.state.account(req.num("user_id"));
            if (user == null || liked == null || liked == user) {
                return Reply.errors(req.text("error_like_user", "This user cannot be liked"));
            }
            Likes likes = req.state.part(Likes.class);
            likes.liked(user.id).add(liked.id);
            return Reply.data(Collections.singletonMap("match", likes.liked(liked.id).contains(user.id)));
        });
        ApiServer.on("like_me/getMatches", req -> {
            Account user = req.user();
            if (user == null) {
                return Reply.errors("Sign in first").status(403);
            }
            Likes likes = req.state.part(Likes.class);
            List<Account> matches = new ArrayList<>();
            for (Account other : req.state.users) {
                if (likes.liked(user.id).contains(other.id) && likes.liked(other.id).contains(user.id)) {
                    matches.add(other);
                }
            }
            return users(matches);
        });
    }

    private static Reply users(List<Account> accounts) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Account account : accounts) {
            users.add(account.data());
        }
        return Reply.data(Collections.singletonMap("users", users));
    }
}
