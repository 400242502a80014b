// A stand-in server replacement for the app's site API, used by tests and the start command: files sent between users.
package com.selnorix.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * file_uploads/getConfig (the allowed extensions), file_uploads/upload (a file to user_id, stored and served by
 * url; other extensions are refused) and file_uploads/getUploads (the files received, or with outgoing=true the
 * files sent, the latest first). new_files counts the received files not yet listed.
 */
public final class FileUploadsEndpoints {
    static final List<String> FORMATS = Arrays.asList("jpg", "jpeg", "png", "gif", "mp3", "wav", "ogg", "mp4", "pdf",
        "txt", "doc", "docx");

    /** The files sent, in the order they came. */
    public static class Uploads {
        public final List<Sent> sent = new ArrayList<>();
    }

    public static class Sent {
        public int from;
        public int to;
        public String fileName;
        public String url;
        public String date;
        public boolean seen;
    }

    private FileUploadsEndpoints() {
    }

    static void register() {
        ApiServer.on("file_uploads/getConfig", req -> Reply.data(Collections.singletonMap("file_formats", FORMATS)));
        ApiServer.on("file_uploads/upload", FileUploadsEndpoints::upload);
        ApiServer.on("file_uploads/getUploads", FileUploadsEndpoints::uploads);
        CoreEndpoints.indicator("new_files", (state, user) -> {
            int count = 0;
            for (Sent sent : state.part(Uploads.class).sent) {
                count += sent.to == user.id && !sent.seen ? 1 : 0;
            }
            return count;
        });
    }

    private static Reply upload(Request req) {
        Account me = req.user();
        Account to = req.state.account(req.num("user_id"));
        State.Upload file = req.files.get("file");
        String error = null;
        if (me == null) {
            error = req.text("error_login_required", "Please sign in");
        } else if (to == null || to == me) {
            error = "Unknown recipient";
        } else if (file == null) {
            error = "No file";
        } else if (!FORMATS.contains(extension(file.name))) {
            error = req.text("error_not_allowed_format", "This file format is not allowed");
        }
        if (error != null) {
            return Reply.data(Collections.singletonMap("message", error)).put("errors", Collections.singletonList(error));
        }
        Sent sent = new Sent();
        sent.from = me.id;
        sent.to = to.id;
        sent.fileName = file.name;
        sent.url = req.state.store(file);
        sent.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        req.state.part(Uploads.class).sent.add(sent);
        return Reply.data(Collections.singletonMap("message", "The file is sent to " + to.outputName()));
    }

    private static Reply uploads(Request req) {
        Account me = req.user();
        if (me == null) {
            return Reply.errors(req.text("error_login_required", "Please sign in"));
        }
        boolean outgoing = "true".equals(req.str("outgoing"));
        List<Map<String, Object>> list = new ArrayList<>();
        List<Sent> all = req.state.part(Uploads.class).sent;
        for (int i = all.size() - 1; i >= 0; i--) {
            Sent sent = all.get(i);
            if ((outgoing ? sent.from : sent.to) != me.id) {
                continue;
            }
            Account other = req.state.account(outgoing ? sent.to : sent.from);
            Map<String, Object> thumbs = new LinkedHashMap<>();
            if (!other.field("logo").isEmpty()) {
                thumbs.put("middle", ApiServer.url("uploads/" + other.field("logo")));
            }
            Map<String, Object> upload = new LinkedHashMap<>();
            upload.put(outgoing ? "user_id" : "sender_id", String.valueOf(other.id));
            upload.put("name", other.outputName());
            upload.put("user_logo", Collections.singletonMap("thumbs", thumbs));
            upload.put("file_url", sent.url);
            upload.put("file_name", sent.fileName);
            upload.put("timestamp", sent.date);
            list.add(upload);
            sent.seen |= !outgoing;
        }
        return Reply.data(list);
    }

    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
