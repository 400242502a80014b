// A stand-in server replacement for the app's site API, used by tests and the start command: sign-in services.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * users_connections/login and users_connections/register: accounts linked to a sign-in service's user id.
 * login signs the token in as the account linked to service_gid/service_user_id and gives the token back;
 * when no account is linked it gives no token, so the app completes a sign-up; a service that the site does
 * not connect is refused. register makes the account with the email and names, links it and signs it in.
 */
public final class UsersConnectionsEndpoints {
    /** The services that the site connects and the links, from seed.json's "users_connections". */
    public static class Connections {
        public List<String> services;
        public List<Link> links;

        public Account account(State state, String serviceGid, String serviceUserId) {
            for (Link link : links) {
                if (link.service_gid.equals(serviceGid) && link.service_user_id.equals(serviceUserId)) {
                    return state.account(link.user_id);
                }
            }
            return null;
        }
    }

    public static class Link {
        public String service_gid;
        public String service_user_id;
        public int user_id;
    }

    private UsersConnectionsEndpoints() {
    }

    static void register() {
        ApiServer.on("users_connections/login", req -> {
            Connections connections = connections(req.state);
            if (refused(connections, req)) {
                return Reply.errors("This sign-in service is not available");
            }
            Account account = connections.account(req.state, req.str("service_gid"), req.str("service_user_id"));
            return account == null ? Reply.data(new LinkedHashMap<String, Object>()) : signIn(req, account);
        });
        ApiServer.on("users_connections/register", req -> {
            Connections connections = connections(req.state);
            String email = req.str("email").trim();
            String error = refused(connections, req) ? "This sign-in service is not available"
                : connections.account(req.state, req.str("service_gid"), req.str("service_user_id")) != null
                ? "This account is already signed up" : UsersEndpoints.emailError(req, email, null);
            if (error != null) {
                return Reply.errors(error);
            }
            Account account = new Account();
            for (Account each : req.state.users) {
                account.id = Math.max(account.id, each.id);
            }
            account.id++;
            account.email = email;
            // Signed in by the service only: a password that nobody knows.
            account.password = UUID.randomUUID().toString();
            account.fields.put("fname", req.str("first_name").trim());
            account.fields.put("sname", req.str("second_name").trim());
            req.state.users.add(account);
            Link link = new Link();
            link.service_gid = req.str("service_gid");
            link.service_user_id = req.str("service_user_id");
            link.user_id = account.id;
            connections.links.add(link);
            return signIn(req, account);
        });
    }

    /** The module's state, loaded from the seed on first use. */
    public static Connections connections(State state) {
        Connections connections = state.part(Connections.class);
        if (connections.links == null) {
            Connections seed = state.seed("users_connections", Connections.class);
            connections.services = seed == null ? new ArrayList<String>() : seed.services;
            connections.links = seed == null ? new ArrayList<Link>() : seed.links;
        }
        return connections;
    }

    private static boolean refused(Connections connections, Request req) {
        return !connections.services.contains(req.str("service_gid")) || req.str("service_user_id").isEmpty();
    }

    private static Reply signIn(Request req, Account account) {
        account.fields.put("online_status", "online");
        req.session.accountId = account.id;
        Map<String, Object> data = Collections.<String, Object>singletonMap("token", req.session.token);
        return Reply.data(data);
    }
}
