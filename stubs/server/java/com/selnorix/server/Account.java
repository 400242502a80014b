// A stand-in server replacement for the app's site API, used by tests and the start command: a user account.
package com.selnorix.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registered user: credentials, balance and a free map of profile fields (nickname, fname, sname, age,
 * user_type, looking_user_type, age_min, age_max, id_country, location, online_status, logo, ...).
 */
public class Account {
    public int id;
    public String email = "";
    public String password = "";
    public double balance;
    public Map<String, Object> fields = new LinkedHashMap<>();

    public String field(String name) {
        Object value = fields.get(name);
        return value == null ? "" : String.valueOf(value);
    }

    /** The name the site shows: the nickname, else the first name. */
    public String outputName() {
        return field("nickname").isEmpty() ? field("fname") : field("nickname");
    }

    /**
     * The user as the client reads it: the profile fields, the id as a numeric string, email, output_name,
     * account (the balance), is_logo and, with a logo, media.user_logo.thumbs.{small,middle,big,great}.
     */
    public Map<String, Object> data() {
        Map<String, Object> data = new LinkedHashMap<>(fields);
        data.remove("logo");
        data.put("id", String.valueOf(id));
        data.put("email", email);
        data.put("output_name", outputName());
        data.put("account", balance);
        data.put("is_logo", !field("logo").isEmpty());
        if (!field("logo").isEmpty()) {
            Map<String, Object> thumbs = new LinkedHashMap<>();
            for (String size : new String[] {"small", "middle", "big", "great"}) {
                thumbs.put(size, ApiServer.url("uploads/" + field("logo")));
            }
            Map<String, Object> logo = new LinkedHashMap<>();
            logo.put("thumbs", thumbs);
            Map<String, Object> media = new LinkedHashMap<>();
            media.put("user_logo", logo);
            data.put("media", media);
        }
        return data;
    }
}
