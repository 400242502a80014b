// A stand-in server replacement for the app's site API, used by tests and the start command: messages (im).
package com.selnorix.server;

import org.apache.commons.lang3.StringEscapeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * im/get_contact_list, im/get_messages, im/post_message, the start/backend requests "im" (getNewMessages) and
 * "check_new_messages", and the new_messages counter. The conversations are kept in Messages; a user may use
 * them when his membership gives "im" (PaymentsEndpoints.access), else he has to buy one first.
 */
public final class ImEndpoints {
    private ImEndpoints() {
    }

    /** One message from one user to another. */
    public static class Message {
        public int id;
        public int from;
        public int to;
        public String text = "";
        public String date = "";
        public boolean read;
        public boolean notified;
    }

    /** The seed's "im" section. */
    static class Seed {
        List<Message> messages = new ArrayList<>();
    }

    /** Every message, in the order sent. */
    public static class Messages {
        public final List<Message> messages = new ArrayList<>();
        private boolean seeded;

        public Message add(int from, int to, String text, String date) {
            Message message = new Message();
            message.id = messages.isEmpty() ? 1 : messages.get(messages.size() - 1).id + 1;
            message.from = from;
            message.to = to;
            message.text = text;
            message.date = date;
            messages.add(message);
            return message;
        }

        /** The messages between the two users, oldest first. */
        List<Message> between(int user, int contact) {
            List<Message> found = new ArrayList<>();
            for (Message message : messages) {
                if ((message.from == user && message.to == contact) || (message.from == contact && message.to == user)) {
                    found.add(message);
                }
            }
            return found;
        }
    }

    /** The state's messages, filled from the seed on first use. */
    public static Messages messages(State state) {
        Messages part = state.part(Messages.class);
        if (!part.seeded) {
            part.seeded = true;
            Seed seed = state.seed("im", Seed.class);
            if (seed != null) {
                for (Message message : seed.messages) {
                    part.add(message.from, message.to, message.text, message.date).read = message.read;
                }
            }
        }
        return part;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static void register() {
        ApiServer.on("im/get_contact_list", req -> {
            Account user = req.user();
            if (user == null) {
                return Reply.errors(req.text("error_login_required", "Please sign in"));
            }
            Messages state = messages(req.state);
            List<Map<String, Object>> list = new ArrayList<>();
            if (PaymentsEndpoints.access(req, "im")) {
                for (int contact : contacts(state, user.id)) {
                    List<Message> talk = state.between(user.id, contact);
                    Account other = req.state.account(contact);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("site_status", "online".equals(other.field("online_status")) ? 1 : 0);
                    row.put("count_new", unread(talk, user.id, false));
                    row.put("date_update", talk.get(talk.size() - 1).date);
                    row.put("contact_user", other.data());
                    list.add(row);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("im_status", status(req));
            data.put("list", list);
            return Reply.data(data);
        });
        ApiServer.on("im/get_messages", req -> {
            Account user = req.user();
            String denied = denied(req);
            if (denied != null) {
                return Reply.errors(denied);
            }
            List<Message> talk = messages(req.state).between(user.id, req.num("id_contact"));
            int count = req.num("count") > 0 ? req.num("count") : talk.size();
            List<Map<String, Object>> msg = new ArrayList<>();
            for (int i = talk.size() - 1; i >= 0 && msg.size() < count; i--) {
                msg.add(view(talk.get(i), user.id));
            }
            markRead(talk, user.id);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("im_status", status(req));
            data.put("msg", msg);
            return Reply.data(data);
        });
        ApiServer.on("im/post_message", req -> {
            String error = denied(req);
            Account contact = req.state.account(req.num("id_contact"));
            if (error == null && (contact == null || contact == req.user())) {
                error = req.text("error_user_not_found", "User not found");
            }
            if (error == null && req.str("text").trim().isEmpty()) {
                error = req.text("error_field_required", "This field is required");
            }
            if (error != null) {
                return Reply.data(Collections.singletonMap("error", error));
            }
            // the app sends the text with Java escapes (ChatActivity); the site stores it decoded
            String text = StringEscapeUtils.unescapeJava(req.str("text"));
            Message message = messages(req.state).add(req.user().id, contact.id, text, now());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("im_status", status(req));
            data.put("messages", Collections.singletonMap("msg", Collections.singletonList(view(message, req.user().id))));
            data.put("o_msg_id", message.id);
            return Reply.data(data);
        });
        // The open chat's poll: the messages of the conversation after from_id, oldest first, read by now.
        CoreEndpoints.backend("im", (req, params) -> {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("im_status", status(req));
            List<Map<String, Object>> list = new ArrayList<>();
            if (req.user() != null && denied(req) == null && "getNewMessages".equals(params.get("method"))) {
                List<Message> talk = messages(req.state).between(req.user().id, State.toInt(params.get("contact_id")));
                for (Message message : talk) {
                    if (message.id > State.toInt(params.get("from_id"))) {
                        list.add(view(message, req.user().id));
                    }
                }
                markRead(talk, req.user().id);
            }
            reply.put("messages", list);
            return reply;
        });
        // Unread messages not announced yet, by sender; once told they count as announced.
        CoreEndpoints.backend("check_new_messages", (req, params) -> {
            Map<String, Object> reply = new LinkedHashMap<>();
            List<Map<String, Object>> contacts = new ArrayList<>();
            int total = 0;
            Account user = req.user();
            if (user != null) {
                Messages state = messages(req.state);
                for (int sender : contacts(state, user.id)) {
                    List<Message> talk = state.between(user.id, sender);
                    int fresh = unread(talk, user.id, true);
                    if (fresh == 0) {
                        continue;
                    }
                    total += fresh;
                    Account other = req.state.account(sender);
                    Map<String, Object> contactUser = new LinkedHashMap<>();
                    contactUser.put("id", other.id);
                    contactUser.put("output_name", other.outputName());
                    contactUser.put("age", State.toInt(other.field("age")));
                    contactUser.put("location", other.field("location"));
                    contactUser.put("link", "");
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("date_update", talk.get(talk.size() - 1).date);
                    row.put("site_status", "online".equals(other.field("online_status")) ? "1" : "0");
                    row.put("id_user", String.valueOf(user.id));
                    row.put("id_contact", String.valueOf(sender));
                    row.put("count_new", String.valueOf(fresh));
                    row.put("contact_user", contactUser);
                    contacts.add(row);
                    for (Message message : talk) {
                        if (message.to == user.id) {
                            message.notified = true;
                        }
                    }
                }
            }
            reply.put("count_new", total);
            reply.put("contacts", contacts);
            return reply;
        });
        CoreEndpoints.indicator("new_messages", (state, user) -> {
            int count = 0;
            for (Message message : messages(state).messages) {
                count += message.to == user.id && !message.read ? 1 : 0;
            }
            return count;
        });
    }

    /** Why the token's user may not read or send messages, or null when he may. */
    private static String denied(Request req) {
        if (req.user() == null) {
            return req.text("error_login_required", "Please sign in");
        }
        if (!PaymentsEndpoints.access(req, "im")) {
            return req.text("error_service_access", "Please purchase service");
        }
        return null;
    }

    private static Map<String, Object> status(Request req) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("im_on", req.state.modules.contains("im") ? 1 : 0);
        status.put("im_service_access", req.user() != null && !PaymentsEndpoints.access(req, "im") ? 0 : 1);
        return status;
    }

    /** The users the user has written to or heard from, the latest conversation first. */
    private static List<Integer> contacts(Messages state, int user) {
        List<Integer> contacts = new ArrayList<>();
        for (int i = state.messages.size() - 1; i >= 0; i--) {
            Message message = state.messages.get(i);
            int other = message.from == user ? message.to : message.to == user ? message.from : 0;
            if (other != 0 && !contacts.contains(other)) {
                contacts.add(other);
            }
        }
        return contacts;
    }

    /** The count of unread messages to the user, only those not yet announced when asked. */
    private static int unread(List<Message> talk, int user, boolean unannouncedOnly) {
        int count = 0;
        for (Message message : talk) {
            count += message.to == user && !message.read && !(unannouncedOnly && message.notified) ? 1 : 0;
        }
        return count;
    }

    private static void markRead(List<Message> talk, int user) {
        for (Message message : talk) {
            if (message.to == user) {
                message.read = true;
            }
        }
    }

    /** A message as the viewer reads it; the numbers as integer strings, as the chat's poll parses them. */
    private static Map<String, Object> view(Message message, int viewer) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", String.valueOf(message.id));
        view.put("dir", message.from == viewer ? "o" : "i");
        view.put("text", message.text);
        view.put("date_add", message.date);
        String date = message.date.length() >= 16 ? message.date.substring(0, 16) : message.date;
        view.put("date_add_format", date);
        view.put("is_notified", message.notified ? "1" : "0");
        view.put("is_read", message.read ? "1" : "0");
        return view;
    }
}
