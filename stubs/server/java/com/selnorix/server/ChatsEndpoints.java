// A stand-in server replacement for the app's site API, used by tests and the start command: video chats.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * chats/getChatsList (the chats the user is invited to), chats/getHistory (every chat of the user),
 * chats/getChat/<id> (one of them; opening an invitation marks it seen) and the new_chats counter (invitations
 * not seen yet). The chats start from the seed's "videochats" section. The lists are for a user whose membership
 * gives "videochat" (PaymentsEndpoints.access); to another they answer with "info", the texts the app shows instead.
 */
public final class ChatsEndpoints {
    private ChatsEndpoints() {
    }

    /** A video chat: who invited whom, the inviter's peer id once he is connected, when and how long. */
    public static class Chat {
        public int id;
        public int inviter;
        public int invited;
        public String inviter_peer_id = "";
        public String date_created = "";
        public int duration;
        public boolean seen;
    }

    /** Every chat, in the order made. */
    public static class Chats {
        public final List<Chat> chats = new ArrayList<>();
        private boolean seeded;

        public Chat add(int inviter, int invited, String peerId, String date) {
            Chat chat = new Chat();
            chat.id = chats.size() + 1;
            chat.inviter = inviter;
            chat.invited = invited;
            chat.inviter_peer_id = peerId;
            chat.date_created = date;
            chats.add(chat);
            return chat;
        }
    }

    /** The state's chats, filled from the seed on first use. */
    public static Chats chats(State state) {
        Chats part = state.part(Chats.class);
        if (!part.seeded) {
            part.seeded = true;
            Chat[] seed = state.seed("videochats", Chat[].class);
            for (Chat chat : seed == null ? new Chat[0] : seed) {
                chat.id = part.chats.size() + 1;
                part.chats.add(chat);
            }
        }
        return part;
    }

    static void register() {
        ApiServer.on("chats/getChatsList", req -> list(req, true));
        ApiServer.on("chats/getHistory", req -> list(req, false));
        ApiServer.on("chats/getChat", req -> {
            Account user = req.user();
            for (Chat chat : chats(req.state).chats) {
                if (user != null && String.valueOf(chat.id).equals(req.segment(0))
                        && (chat.inviter == user.id || chat.invited == user.id)) {
                    chat.seen |= chat.invited == user.id;
                    return Reply.data(Collections.singletonMap("chat", view(req.state, chat, user.id)));
                }
            }
            return Reply.errors(req.text("error_chat_not_found", "Chat not found"));
        });
        CoreEndpoints.indicator("new_chats", (state, user) -> {
            int count = 0;
            for (Chat chat : chats(state).chats) {
                count += chat.invited == user.id && !chat.seen ? 1 : 0;
            }
            return count;
        });
    }

    /** The user's invitations, or all his chats, the latest first. */
    private static Reply list(Request req, boolean incoming) {
        Account user = req.user();
        if (user == null) {
            return Reply.errors(req.text("error_login_required", "Please sign in"));
        }
        if (!PaymentsEndpoints.access(req, "videochat")) {
            return new Reply().put("info", Collections.singletonList(req.text("error_service_access", "Please purchase service")));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<Chat> chats = chats(req.state).chats;
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat chat = chats.get(i);
            if (chat.invited == user.id || (!incoming && chat.inviter == user.id)) {
                list.add(view(req.state, chat, user.id));
            }
        }
        return Reply.data(Collections.singletonMap("chats", list));
    }

    private static Map<String, Object> view(State state, Chat chat, int viewer) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", String.valueOf(chat.id));
        view.put("is_inviter", chat.inviter == viewer);
        view.put("invite", state.account(chat.inviter).data());
        view.put("invited", state.account(chat.invited).data());
        view.put("invite_user_id", String.valueOf(chat.inviter));
        view.put("invited_user_id", String.valueOf(chat.invited));
        view.put("inviter_peer_id", chat.inviter_peer_id);
        view.put("date_created", chat.date_created);
        view.put("duration_lang", String.format("%d:%02d", chat.duration / 60, chat.duration % 60));
        return view;
    }
}
