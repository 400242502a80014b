// A stand-in server replacement for the app's site API, used by tests and the start command: account, services, packages, memberships, payments.
package com.selnorix.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * services/*, packages/*, access_permissions/*, payments/*, mobile/productList and mobile/verifyPurchase.
 * The catalogue (services, packages, membership groups, currencies, products) comes from seed.json "payments";
 * what each user bought lives in Bought. Everything is paid from the user's balance, which starts at 0: the
 * payment systems (Google Play, Stripe) can't be reached from here, so their purchases are refused and add nothing.
 */
public final class PaymentsEndpoints {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** seed.json "payments". Services, packages and groups are kept as the client reads them, plus a few own keys. */
    static class Catalogue {
        List<String> currencies = new ArrayList<>();
        Map<String, Map<String, Object>> systems = new LinkedHashMap<>();
        List<Map<String, Object>> products = new ArrayList<>();
        List<Map<String, Object>> services = new ArrayList<>();
        List<Map<String, Object>> packages = new ArrayList<>();
        List<Map<String, Object>> groups = new ArrayList<>();
    }

    /** A service a user bought, alone (packageId 0) or in a package. */
    static class UserService {
        int id;
        int accountId;
        int packageId;
        String gid;
        Date created;
        Date modified;
        Date expires;
        boolean active;
    }

    static class UserPackage {
        int id;
        int accountId;
        String gid;
        Date till;
    }

    /** What the users bought, and each user's membership: the group gid and its end. */
    public static class Bought {
        int nextId = 1;
        final List<UserService> services = new ArrayList<>();
        final List<UserPackage> packages = new ArrayList<>();
        public final Map<Integer, String> groups = new LinkedHashMap<>();
        public final Map<Integer, Date> groupsTill = new LinkedHashMap<>();
    }

    private PaymentsEndpoints() {
    }

    static void register() {
        ApiServer.on("services/buy_list", req -> {
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map<String, Object> service : catalogue(req).services) {
                data.put(String.valueOf(service.get("id")), service(req, service));
            }
            return Reply.data(data);
        });
        ApiServer.on("services/get", req -> {
            Map<String, Object> service = find(catalogue(req).services, req.str("gid"));
            return service == null ? Reply.errors(req.text("error_service_not_found", "Service not found"))
                : Reply.data(service(req, service));
        });
        ApiServer.on("services/form", PaymentsEndpoints::buyService);
        ApiServer.on("services/my", req -> {
            Map<String, Object> data = new LinkedHashMap<>();
            for (UserService bought : bought(req).services) {
                if (bought.accountId == me(req) && bought.packageId == 0) {
                    data.put(String.valueOf(bought.id), userService(req, bought));
                }
            }
            return Reply.data(data);
        });
        ApiServer.on("services/user_service_activate", req -> {
            UserService bought = null;
            for (UserService each : bought(req).services) {
                if (each.id == req.num("id_user_service") && each.accountId == me(req)
                        && each.gid.equals(req.str("gid"))) {
                    bought = each;
                }
            }
            if (bought == null) {
                return Reply.errors(req.text("error_service_not_found", "Service not found"));
            }
            if (isActive(bought)) {
                return Reply.errors(req.text("error_service_active", "This service is already active"));
            }
            activate(req, bought);
            return new Reply().put("messages", req.text("text_service_activated", "The service is activated"));
        });
        ApiServer.on("packages/index", req -> {
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> pack : catalogue(req).packages) {
                data.add(pack(req, pack));
            }
            return Reply.data(data);
        });
        ApiServer.on("packages/get", req -> {
            Map<String, Object> pack = find(catalogue(req).packages, req.str("gid"));
            return pack == null ? Reply.errors(req.text("error_package_not_found", "Package not found"))
                : Reply.data(pack(req, pack));
        });
        ApiServer.on("packages/package", PaymentsEndpoints::buyPackage);
        ApiServer.on("packages/my", req -> {
            Map<String, Object> data = new LinkedHashMap<>();
            for (UserPackage bought : bought(req).packages) {
                if (bought.accountId == me(req)) {
                    data.put(String.valueOf(bought.id), userPackage(req, bought));
                }
            }
            return Reply.data(data);
        });
        ApiServer.on("access_permissions/index", req -> {
            Map<String, Object> groups = new LinkedHashMap<>();
            for (Map<String, Object> group : catalogue(req).groups) {
                groups.put(String.valueOf(group.get("id")), group(req, group));
            }
            return Reply.data(Collections.singletonMap("groups", groups));
        });
        ApiServer.on("access_permissions/groupPage", req -> {
            Map<String, Object> group = find(catalogue(req).groups, req.segment(0));
            if (group == null) {
                return Reply.errors(req.text("error_group_not_found", "Group not found"));
            }
            int lang = req.language().id;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", group.get("name_" + lang));
            data.put("description", group.get("description_" + lang));
            data.put("periods", group.get("periods"));
            data.put("access", group.get("access"));
            return Reply.data(data);
        });
        ApiServer.on("access_permissions/payment", PaymentsEndpoints::buyGroup);
        ApiServer.on("payments/get_currencies", req -> {
            List<Object> data = new ArrayList<>();
            for (String gid : catalogue(req).currencies) {
                data.add(Collections.singletonMap("gid", gid));
            }
            return Reply.data(data);
        });
        ApiServer.on("payments/get_system", req -> {
            Map<String, Object> settings = catalogue(req).systems.get(req.str("system_gid"));
            if (settings == null) {
                return Reply.errors(req.text("error_system_not_found", "Payment system not found"));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("gid", req.str("system_gid"));
            data.put("settings_data", settings);
            return Reply.data(data);
        });
        // A card payment or a store purchase is credited only once its payment system confirms it, which it can't here.
        ApiServer.on("payments/pay", req -> Reply.errors(unverified(req)));
        ApiServer.on("mobile/productList", req -> Reply.data(catalogue(req).products));
        ApiServer.on("mobile/verifyPurchase", req -> Reply.errors(unverified(req))
            .put("data", Collections.singletonMap("message", unverified(req))));
    }

    private static String unverified(Request req) {
        return req.text("error_payment_unverified", "The payment could not be verified: nothing was added to your account");
    }

    private static Reply buyService(Request req) {
        Map<String, Object> service = find(catalogue(req).services, req.str("service_gid"));
        if (service == null || State.toInt(service.get("status")) != 1) {
            return Reply.errors(req.text("error_service_not_found", "Service not found"));
        }
        double price = price(service);
        Reply refused = writeOff(req, price);
        if (refused != null) {
            return refused;
        }
        UserService bought = newService(req, (String) service.get("gid"), 0);
        List<String> messages = new ArrayList<>();
        messages.add(req.text("text_service_bought", "The service is bought"));
        if ("true".equals(req.str("activate_immediately"))) {
            activate(req, bought);
            messages.add(req.text("text_service_activated", "The service is activated"));
        } else if (ProfileEndpoints.ACTIVATION.equals(bought.gid)) {
            // an activation in search bought for later: the profile's Activate uses it up (users/isActiveService)
            req.state.part(ProfileEndpoints.Activations.class).paid.merge(me(req), 1, Integer::sum);
        }
        return Reply.data(Collections.singletonMap("price", price)).put("messages", messages);
    }

    /** A package's services are bought with it, do what each does when bought alone, and are active until it ends. */
    private static Reply buyPackage(Request req) {
        Map<String, Object> pack = find(catalogue(req).packages, req.str("package_gid"));
        if (pack == null || State.toInt(pack.get("status")) != 1 || State.toInt(pack.get("pay_type")) == 3) {
            return Reply.errors(req.text("error_package_not_found", "Package not found"));
        }
        double price = price(pack);
        Reply refused = writeOff(req, price);
        if (refused != null) {
            return refused;
        }
        UserPackage bought = new UserPackage();
        bought.id = bought(req).nextId++;
        bought.accountId = req.user().id;
        bought.gid = (String) pack.get("gid");
        bought.till = new Date(System.currentTimeMillis() + State.toInt(pack.get("available_days")) * DAY);
        bought(req).packages.add(bought);
        for (Object gid : (List<?>) pack.get("services")) {
            UserService service = newService(req, (String) gid, bought.id);
            activate(req, service);
            service.expires = bought.till;
        }
        return Reply.data(Collections.singletonMap("price", price))
            .put("messages", req.text("text_package_bought", "The package is bought"));
    }

    private static Reply buyGroup(Request req) {
        Map<String, Object> group = find(catalogue(req).groups, req.str("group_gid"));
        Map<String, Object> period = null;
        for (Object each : group == null ? Collections.emptyList() : (List<?>) group.get("periods")) {
            if (req.str("period_id").equals(((Map<?, ?>) each).get("id"))) {
                period = asMap(each);
            }
        }
        if (period == null || !"account".equals(req.str("pay_system_gid"))) {
            return Reply.errors(req.text("error_group_not_found", "Group not found"));
        }
        Reply refused = writeOff(req, price(period));
        if (refused != null) {
            return refused;
        }
        bought(req).groups.put(req.user().id, (String) group.get("gid"));
        bought(req).groupsTill.put(req.user().id,
            new Date(System.currentTimeMillis() + State.toInt(period.get("days")) * DAY));
        return new Reply().success(req.text("text_membership_bought", "The membership is bought"));
    }

    /** The paid check: the price comes off the balance only when the balance covers it. */
    private static Reply writeOff(Request req, double price) {
        Account user = req.user();
        if (user == null) {
            return Reply.errors(req.text("error_login", "Sign in first"));
        }
        if (user.balance < price) {
            return Reply.errors(req.text("error_not_enough_money", "Not enough money on your account"));
        }
        user.balance -= price;
        return null;
    }

    private static UserService newService(Request req, String gid, int packageId) {
        UserService bought = new UserService();
        bought.id = bought(req).nextId++;
        bought.accountId = req.user().id;
        bought.packageId = packageId;
        bought.gid = gid;
        bought.created = new Date();
        bought.modified = bought.created;
        bought(req).services.add(bought);
        return bought;
    }

    /** Runs for the service's period (data_admin.period, in days) from now. */
    private static void activate(Request req, UserService bought) {
        Map<String, Object> service = find(catalogue(req).services, bought.gid);
        bought.active = true;
        if (ProfileEndpoints.ACTIVATION.equals(bought.gid)) {
            req.state.account(bought.accountId).fields.put("activity", 1);
        }
        bought.modified = new Date();
        bought.expires = new Date(bought.modified.getTime()
            + State.toInt(asMap(service.get("data_admin")).get("period")) * DAY);
    }

    private static boolean isActive(UserService bought) {
        return bought.active && bought.expires.after(new Date());
    }

    private static Map<String, Object> service(Request req, Map<String, Object> service) {
        Map<String, Object> data = new LinkedHashMap<>(service);
        boolean purchased = false;
        for (UserService bought : bought(req).services) {
            purchased |= bought.accountId == me(req) && bought.gid.equals(service.get("gid"))
                && isActive(bought);
        }
        data.put("is_purchased", purchased ? "1" : "0");
        return data;
    }

    private static Map<String, Object> pack(Request req, Map<String, Object> pack) {
        Map<String, Object> data = new LinkedHashMap<>(pack);
        Map<String, Object> services = new LinkedHashMap<>();
        for (Object gid : (List<?>) data.remove("services")) {
            Map<String, Object> service = find(catalogue(req).services, (String) gid);
            services.put(String.valueOf(service.get("id")), service(req, service));
        }
        data.put("services_list", services);
        return data;
    }

    private static Map<String, Object> userService(Request req, UserService bought) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> service = find(catalogue(req).services, bought.gid);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", bought.id);
        data.put("date_created", format.format(bought.created));
        data.put("date_modified", format.format(bought.modified));
        if (bought.expires != null) {
            data.put("date_expires", format.format(bought.expires));
        }
        data.put("service_gid", bought.gid);
        data.put("name", service.get("name"));
        data.put("description", service.get("description"));
        data.put("is_active", String.valueOf(isActive(bought)));
        return data;
    }

    private static Map<String, Object> userPackage(Request req, UserPackage bought) {
        Map<String, Object> pack = find(catalogue(req).packages, bought.gid);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("gid", bought.gid);
        info.put("name", pack.get("name"));
        info.put("price", pack.get("price"));
        Map<String, Object> services = new LinkedHashMap<>();
        for (UserService service : bought(req).services) {
            if (service.packageId == bought.id) {
                services.put(String.valueOf(service.id), userService(req, service));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", bought.id);
        data.put("till_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(bought.till));
        data.put("is_active", String.valueOf(bought.till.after(new Date())));
        data.put("package_info", info);
        data.put("user_services", services);
        return data;
    }

    /** A group as access_permissions/index lists it: its first period gives the price shown. */
    private static Map<String, Object> group(Request req, Map<String, Object> group) {
        Map<String, Object> data = new LinkedHashMap<>(group);
        List<?> periods = (List<?>) data.remove("periods");
        data.remove("access");
        Map<String, Object> first = periods.isEmpty() ? Collections.<String, Object>emptyMap() : asMap(periods.get(0));
        data.put("price", first.isEmpty() ? 0 : first.get("price"));
        data.put("period_count", first.isEmpty() ? "0" : String.valueOf(first.get("count")));
        data.put("period_type", first.isEmpty() ? "" : first.get("type"));
        data.put("is_purchased", String.valueOf(group.get("gid").equals(membership(req))));
        return data;
    }

    /**
     * Whether the signed-in user's membership, or the default group while he has none, gives the module:
     * its access.&lt;module&gt;.is_available is 1.
     */
    static boolean access(Request req, String module) {
        String gid = membership(req);
        for (Map<String, Object> group : catalogue(req).groups) {
            if (gid == null ? "1".equals(group.get("is_default")) : gid.equals(group.get("gid"))) {
                return State.toInt(asMap(asMap(group.get("access")).get(module)).get("is_available")) == 1;
            }
        }
        return false;
    }

    /** The gid of the user's membership while it runs, else null. */
    private static String membership(Request req) {
        Date till = bought(req).groupsTill.get(me(req));
        return till != null && till.after(new Date()) ? bought(req).groups.get(me(req)) : null;
    }

    /** The token's user id, 0 for a guest, who owns nothing. */
    private static int me(Request req) {
        return req.user() == null ? 0 : req.user().id;
    }

    private static double price(Map<String, Object> item) {
        return Double.parseDouble(String.valueOf(item.get("price")));
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String gid) {
        for (Map<String, Object> item : items) {
            if (gid.equals(item.get("gid"))) {
                return item;
            }
        }
        return null;
    }

    private static Catalogue catalogue(Request req) {
        Catalogue catalogue = req.state.seed("payments", Catalogue.class);
        return catalogue == null ? new Catalogue() : catalogue;
    }

    private static Bought bought(Request req) {
        return req.state.part(Bought.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }
}
