// A stand-in server replacement for the app's site API, used by tests and the start command: profiles and avatars.
package com.selnorix.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * users/view (which also records the view for the viewed user's guests), users/profile and users/save (the
 * personal data with the avatar, or one section of the "profile_sections" of seed.json), the avatar's
 * users/loadAvatar, photoRotate/90|-90 (counter-clockwise) and recropAvatar, and the activation in search:
 * users/checkAvailableUserActivation, available_user_activate_in_search and isActiveService.
 */
public final class ProfileEndpoints {
    static final String ACTIVATION = "user_activate_in_search";

    /** A section of profile fields; each field is "select", "multiselect", "text", "textarea" or "checkbox". */
    public static class Section {
        public String code;
        public String name;
        public List<Field> fields = new ArrayList<>();
    }

    public static class Field {
        public String field;
        public String name;
        public String type;
        public Map<String, String> options = new LinkedHashMap<>();
    }

    /** The activations in search that each user has paid for and not used yet (the services' purchases). */
    public static class Activations {
        public final Map<Integer, Integer> paid = new HashMap<>();
    }

    private ProfileEndpoints() {
    }

    static void register() {
        ApiServer.on("users/view", ProfileEndpoints::view);
        ApiServer.on("users/profile", req -> FriendsEndpoints.signedIn(req, user -> {
            Section section = section(req.state, req.str("section"));
            if (section == null) {
                return Reply.errors(req.text("error_section", "There is no such section"));
            }
            return Reply.data(Collections.singletonMap("fields_data", fields(section, user)));
        }));
        ApiServer.on("users/save", req -> FriendsEndpoints.signedIn(req, user ->
            "personal".equals(req.str("section")) ? savePersonal(req, user) : saveSection(req, user)));
        ApiServer.on("users/loadAvatar", req -> FriendsEndpoints.signedIn(req, user -> user.field("logo").isEmpty()
            ? Reply.errors(req.text("error_logo_empty", "Upload your photo"))
            : Reply.data(Collections.singletonMap("image_url", ApiServer.url("uploads/" + user.field("logo"))))));
        ApiServer.on("users/photoRotate", req -> Math.abs(State.toInt(req.segment(0))) != 90
            ? Reply.errors(req.text("error_rotate", "An image turns by 90 or -90 degrees"))
            : avatar(req, image -> rotate(image, State.toInt(req.segment(0)))));
        ApiServer.on("users/recropAvatar", req -> avatar(req, image -> {
            int x = clamp(req.num("x1"), 0, image.getWidth() - 1);
            int y = clamp(req.num("y1"), 0, image.getHeight() - 1);
            return image.getSubimage(x, y, clamp(req.num("width"), 1, image.getWidth() - x),
                clamp(req.num("height"), 1, image.getHeight() - y));
        }));
        ApiServer.on("users/checkAvailableUserActivation", req -> FriendsEndpoints.signedIn(req, user -> {
            Map<String, Object> fields = new LinkedHashMap<>();
            if (State.toInt(user.fields.get("is_logo_on_moderation")) != 0) {
                fields.put("logo", req.text("text_logo_on_moderation", "Your photo is on moderation"));
            }
            return Reply.data(Collections.singletonMap("fields", fields));
        }));
        ApiServer.on("users/available_user_activate_in_search", req -> FriendsEndpoints.signedIn(req, user -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("available", paid(req.state, user) > 0 ? 1 : 0);
            data.put("content_buy_block", false);
            return Reply.data(data);
        }));
        ApiServer.on("users/isActiveService", req -> FriendsEndpoints.signedIn(req, user -> {
            if (!ACTIVATION.equals(req.str("gid")) || paid(req.state, user) == 0) {
                return Reply.errors(req.text("error_service_not_paid", "This service is not paid"));
            }
            req.state.part(Activations.class).paid.put(user.id, paid(req.state, user) - 1);
            user.fields.put("activity", 1);
            return Reply.data(new LinkedHashMap<String, Object>());
        }));
    }

    /** The user with the sections and how the viewer stands to them; a signed-in viewer is noted as a guest. */
    private static Reply view(Request req) {
        Account user = req.state.account(req.num("id"));
        if (user == null) {
            return Reply.errors(req.text("error_no_user", "There is no such user"));
        }
        Account viewer = req.user();
        Map<String, Object> data = user.data();
        data.put("friendship", viewer == null ? "none" : FriendsEndpoints.relation(req.state, viewer.id, user.id));
        data.put("you_blocked", viewer != null && BlacklistEndpoints.blocked(req.state, user.id, viewer.id));
        Guests.record(req.state, viewer == null ? 0 : viewer.id, user.id);
        Map<String, Object> sections = new LinkedHashMap<>();
        for (Section section : sections(req.state)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("code", section.code);
            item.put("name", section.name);
            item.put("fields", fields(section, user));
            sections.put(section.code, item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("user", data);
        reply.put("sections", sections);
        return Reply.data(reply);
    }

    /** The section's fields with the user's values: a code, a list of codes, a text, or 1/0. */
    private static Map<String, Object> fields(Section section, Account user) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : section.fields) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("field", field.field);
            item.put("name", field.name);
            item.put("type", field.type);
            item.put("options", field.options);
            Object value = user.fields.get(field.field);
            item.put("value", value != null ? value : "multiselect".equals(field.type) ? new ArrayList<>() : "");
            fields.put(field.field, item);
        }
        return fields;
    }

    private static Reply savePersonal(Request req, Account user) {
        String lookingFor = req.str("looking_user_type");
        if (!lookingFor.isEmpty() && !req.language().userTypes.containsKey(lookingFor)) {
            return Reply.errors(req.text("error_usertype_empty", "Select who you are"));
        }
        for (String name : new String[] {"looking_user_type", "nickname", "fname", "sname", "age_min", "age_max"}) {
            if (req.params.containsKey(name)) {
                user.fields.put(name, req.str(name));
            }
        }
        // the client leaves out a location that is not chosen
        for (String name : new String[] {"id_country", "id_region", "id_city"}) {
            if (req.params.containsKey(name)) {
                user.fields.put(name, req.str(name));
            } else {
                user.fields.remove(name);
            }
        }
        user.fields.put("location", CountriesEndpoints.location(req.state, user.field("id_country"),
            State.toInt(user.fields.get("id_region")), State.toInt(user.fields.get("id_city"))));
        if ("1".equals(req.str("user_icon_delete"))) {
            user.fields.remove("logo");
            user.fields.remove("is_logo_on_moderation");
            user.fields.put("activity", 0);
        } else if (req.files.containsKey("user_icon")) {
            String url = req.state.store(req.files.get("user_icon"));
            user.fields.put("logo", url.substring(url.lastIndexOf('/') + 1));
        }
        return Reply.data(new LinkedHashMap<String, Object>());
    }

    private static Reply saveSection(Request req, Account user) {
        Section section = section(req.state, req.str("section"));
        if (section == null) {
            return Reply.errors(req.text("error_section", "There is no such section"));
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : section.fields) {
            Object value = req.params.get(field.field);
            if ("select".equals(field.type)) {
                int code = req.num(field.field);
                if (code != 0 && !field.options.containsKey(String.valueOf(code))) {
                    return Reply.errors(field.name + ": " + req.text("error_field_required", "Select a value"));
                }
                values.put(field.field, code);
            } else if ("multiselect".equals(field.type)) {
                // no chosen option sends no param at all
                List<Integer> codes = new ArrayList<>();
                for (Object code : value instanceof Collection ? (Collection<?>) value
                    : value == null ? Collections.emptyList() : Collections.singletonList(value)) {
                    if (field.options.containsKey(String.valueOf(State.toInt(code)))) {
                        codes.add(State.toInt(code));
                    }
                }
                values.put(field.field, codes);
            } else if ("checkbox".equals(field.type)) {
                values.put(field.field, State.toInt(value) != 0 ? 1 : 0);
            } else {
                values.put(field.field, value == null ? "" : String.valueOf(value));
            }
        }
        user.fields.putAll(values);
        return Reply.data(new LinkedHashMap<String, Object>());
    }

    private interface Edit {
        BufferedImage apply(BufferedImage image);
    }

    /** Changes the signed-in user's avatar and stores the result as a new file, the user's new avatar. */
    private static Reply avatar(Request req, Edit edit) {
        return FriendsEndpoints.signedIn(req, user -> {
            State.Upload file = req.state.files.get(user.field("logo"));
            if (file == null) {
                return Reply.errors(req.text("error_logo_empty", "Upload your photo"));
            }
            try {
                BufferedImage image = edit.apply(ImageIO.read(new ByteArrayInputStream(file.bytes)));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                String url = req.state.store(new State.Upload("avatar.png", "image/png", out.toByteArray()));
                user.fields.put("logo", url.substring(url.lastIndexOf('/') + 1));
                return Reply.data(Collections.singletonMap("image_url", url));
            } catch (IOException | RuntimeException e) {
                return Reply.errors(req.text("error_image", "This image can't be read"));
            }
        });
    }

    /** Turns the image by 90 degrees, counter-clockwise for 90 and clockwise for -90. */
    static BufferedImage rotate(BufferedImage image, int degrees) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage turned = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (degrees == 90) {
                    turned.setRGB(y, w - 1 - x, image.getRGB(x, y));
                } else {
                    turned.setRGB(h - 1 - y, x, image.getRGB(x, y));
                }
            }
        }
        return turned;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int paid(State state, Account user) {
        Integer paid = state.part(Activations.class).paid.get(user.id);
        return paid == null ? 0 : paid;
    }

    private static List<Section> sections(State state) {
        Section[] sections = state.seed("profile_sections", Section[].class);
        return sections == null ? Collections.<Section>emptyList() : Arrays.asList(sections);
    }

    private static Section section(State state, String code) {
        for (Section section : sections(state)) {
            if (section.code.equals(code)) {
                return section;
            }
        }
        return null;
    }
}
