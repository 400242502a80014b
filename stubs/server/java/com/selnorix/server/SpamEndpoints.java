// A stand-in server replacement for the app's site API, used by tests and the start command: spam reports.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * spam/get_reasons gives the report reasons of seed.json ("spam_reasons"); spam/mark_as_spam stores a report.
 */
public final class SpamEndpoints {

    /** The reports sent, oldest first. */
    public static class Reports {
        public final List<Report> reports = new ArrayList<>();
    }

    /** A user's report on an object (type_gid, object_id) for a reason, with a message. */
    public static class Report {
        public int reporter;
        public String typeGid;
        public int objectId;
        public int reasonId;
        public String message;
        public String date = FriendsEndpoints.now();
    }

    /** A reason a report can give. */
    public static class Reason {
        public int id;
        public String name;
    }

    private SpamEndpoints() {
    }

    static void register() {
        ApiServer.on("spam/get_reasons", req -> Reply.data(new LinkedHashMap<String, Object>())
            .put("reasons", Collections.singletonMap("option", reasons(req.state))));
        ApiServer.on("spam/mark_as_spam", req -> FriendsEndpoints.signedIn(req, user -> {
            Map<String, Object> data = req.map("data");
            Report report = new Report();
            report.reporter = user.id;
            report.typeGid = req.str("type_gid");
            report.objectId = req.num("object_id");
            report.reasonId = State.toInt(data.get("id_reason"));
            report.message = data.get("message") == null ? "" : String.valueOf(data.get("message"));
            if (!reasons(req.state).containsKey(String.valueOf(report.reasonId))) {
                return Reply.errors(req.text("error_spam_reason", "Select a reason"));
            }
            if (report.typeGid.isEmpty() || report.objectId <= 0) {
                return Reply.errors(req.text("error_spam_object", "There is nothing to report"));
            }
            req.state.part(Reports.class).reports.add(report);
            return Reply.data(new LinkedHashMap<String, Object>())
                .put("messages", req.text("spam_marked", "Thank you, your report has been sent"));
        }));
    }

    /** The reasons as the client reads them: id as text to name. */
    private static Map<String, String> reasons(State state) {
        Map<String, String> option = new LinkedHashMap<>();
        Reason[] reasons = state.seed("spam_reasons", Reason[].class);
        for (Reason reason : reasons == null ? new Reason[0] : reasons) {
            option.put(String.valueOf(reason.id), reason.name);
        }
        return option;
    }
}
