// A stand-in server replacement for the app's site API, used by tests and the start command: the users module's accounts.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * users/registration, users/confirm, users/search, users/settings and users/logout on the stored accounts.
 * Search filters (all optional): user_type (the kind of user sought), age_min, age_max, id_country, id_region,
 * id_city; then page and items_on_page. It lists the other confirmed users, newest first.
 */
public final class UsersEndpoints {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int PASSWORD_MIN_LENGTH = 5;
    private static final int PER_PAGE_DEFAULT = 12;

    /** Whether a new account must confirm its email, and the codes that the unconfirmed accounts were sent. */
    public static class Users {
        public boolean confirmRegistration;
        public final Map<Integer, String> confirmCodes = new HashMap<>();
    }

    private UsersEndpoints() {
    }

    static void register() {
        ApiServer.on("users/registration", UsersEndpoints::registration);
        ApiServer.on("users/confirm", UsersEndpoints::confirm);
        ApiServer.on("users/search", UsersEndpoints::search);
        ApiServer.on("users/settings", UsersEndpoints::settings);
        ApiServer.on("users/logout", req -> {
            if (req.user() != null) {
                req.user().fields.put("online_status", "offline");
            }
            req.session.accountId = 0;
            return Reply.data(new LinkedHashMap<String, Object>());
        });
    }

    private static Reply registration(Request req) {
        String email = req.str("email").trim();
        String password = req.str("password");
        String userType = req.str("user_type");
        List<String> errors = new ArrayList<>();
        String emailError = emailError(req, email, null);
        if (emailError != null) {
            errors.add(emailError);
        }
        String passwordError = passwordError(req, password, req.str("repassword"));
        if (passwordError != null) {
            errors.add(passwordError);
        }
        if (!userType.isEmpty() && !req.language().userTypes.containsKey(userType)) {
            errors.add(req.text("error_usertype_empty", "Select who you are"));
        }
        if (!errors.isEmpty()) {
            return Reply.errors(errors.toArray(new String[0]));
        }

        Account account = new Account();
        for (Account each : req.state.users) {
            account.id = Math.max(account.id, each.id);
        }
        account.id++;
        account.email = email;
        account.password = password;
        account.fields.put("user_type", userType);
        account.fields.put("online_status", "offline");
        req.state.users.add(account);

        Users users = req.state.part(Users.class);
        if (users.confirmRegistration) {
            users.confirmCodes.put(account.id, String.format("%06d", new Random().nextInt(1000000)));
            return new Reply().put("code", "confirm")
                .put("messages", Collections.singletonList("Enter the code that was sent to " + email));
        }
        return new Reply().put("code", "success").put("messages", Collections.singletonList("Registration is complete"));
    }

    private static Reply confirm(Request req) {
        Account user = req.user();
        String code = user == null ? null : req.state.part(Users.class).confirmCodes.get(user.id);
        if (code == null || !code.equals(req.str("code"))) {
            return Reply.errors("Wrong confirmation code");
        }
        req.state.part(Users.class).confirmCodes.remove(user.id);
        return new Reply().put("messages", Collections.singletonList("Your email is confirmed"));
    }

    private static Reply search(Request req) {
        Account me = req.user();
        Map<Integer, String> unconfirmed = req.state.part(Users.class).confirmCodes;
        List<Account> found = new ArrayList<>();
        for (Account account : req.state.users) {
            if (account != me && !unconfirmed.containsKey(account.id) && matches(req, account)) {
                found.add(0, account);
            }
        }
        int perPage = req.num("items_on_page") > 0 ? req.num("items_on_page") : PER_PAGE_DEFAULT;
        int from = Math.min(found.size(), (Math.max(1, req.num("page")) - 1) * perPage);
        List<Map<String, Object>> users = new ArrayList<>();
        for (Account account : found.subList(from, Math.min(found.size(), from + perPage))) {
            users.add(account.data());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("page_data", Collections.singletonMap("total_rows", found.size()));
        data.put("users", users);
        return Reply.data(data);
    }

    private static boolean matches(Request req, Account account) {
        int age = State.toInt(account.field("age"));
        return (req.str("user_type").isEmpty() || req.str("user_type").equals(account.field("user_type")))
            && (req.num("age_min") == 0 || age >= req.num("age_min"))
            && (req.num("age_max") == 0 || age <= req.num("age_max"))
            && (req.str("id_country").isEmpty() || req.str("id_country").equals(account.field("id_country")))
            && (req.num("id_region") == 0 || req.num("id_region") == State.toInt(account.field("id_region")))
            && (req.num("id_city") == 0 || req.num("id_city") == State.toInt(account.field("id_city")));
    }

    /** contact_save changes the email, password_save the password, of the signed-in user. */
    private static Reply settings(Request req) {
        Account user = req.user();
        if (user == null) {
            return Reply.errors("Sign in first");
        }
        String error;
        if ("true".equals(req.str("contact_save"))) {
            error = emailError(req, req.str("email").trim(), user);
            if (error == null) {
                user.email = req.str("email").trim();
            }
        } else if ("true".equals(req.str("password_save"))) {
            error = passwordError(req, req.str("password"), req.str("repassword"));
            if (error == null) {
                user.password = req.str("password");
            }
        } else {
            error = "Nothing to save";
        }
        return error != null ? Reply.errors(error)
            : new Reply().put("messages", Collections.singletonList(req.text("text_saved", "Saved")));
    }

    /** Why the email can't be the account's, or null: it must look like one and belong to nobody else. */
    static String emailError(Request req, String email, Account account) {
        if (!EMAIL.matcher(email).matches()) {
            return req.text("error_invalid_email", "This email address is invalid");
        }
        Account owner = req.state.accountByEmail(email);
        return owner != null && owner != account ? "This email is already registered" : null;
    }

    private static String passwordError(Request req, String password, String repassword) {
        if (password.length() < PASSWORD_MIN_LENGTH) {
            return "The password must have at least " + PASSWORD_MIN_LENGTH + " characters";
        }
        return password.equals(repassword) ? null : "The passwords do not match";
    }
}
