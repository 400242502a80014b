// A stand-in server replacement for the app's site API, used by tests and the start command: kisses.
package com.selnorix.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * kisses/index/inbox|outbox/page, kisses/getKisses/userId, kisses/setKisses and the new_kisses counter.
 * The kiss images come from seed.json ("kisses"); each is a plain square of its colour, made on first use and
 * served at uploads/kisses-file/kisses-image.
 */
public final class KissesEndpoints {
    static final int PAGE_SIZE = 10;

    /** A kiss image that can be sent. */
    public static class KissImage {
        public String id;
        public String image;
        public String color;
    }

    /** A kiss one user sent another. */
    public static class Kiss {
        public int id;
        public int from;
        public int to;
        public KissImage image;
        public String message;
        public String date;
        public boolean viewed;
    }

    /** The kisses sent, oldest first, and the kiss images once stored. */
    public static class Kisses {
        public final List<Kiss> sent = new ArrayList<>();
        List<KissImage> images;
    }

    private KissesEndpoints() {
    }

    static void register() {
        ApiServer.on("kisses/index", KissesEndpoints::index);
        ApiServer.on("kisses/getKisses", req -> {
            Account receiver = req.state.account(State.toInt(req.segment(0)));
            if (receiver == null || receiver == req.user()) {
                return Reply.errors(req.text("error_kiss_user", "This user cannot get a kiss"));
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (KissImage image : images(req.state)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", image.id);
                item.put("image", image.image);
                list.add(item);
            }
            return Reply.data(Collections.singletonMap("kisses", list));
        });
        ApiServer.on("kisses/setKisses", KissesEndpoints::send);
        CoreEndpoints.indicator("new_kisses", (state, user) -> {
            int count = 0;
            for (Kiss kiss : state.part(Kisses.class).sent) {
                count += kiss.to == user.id && !kiss.viewed ? 1 : 0;
            }
            return count;
        });
    }

    /** One page of the kisses to (inbox) or from (outbox) the user, newest first; the inbox page is then seen. */
    private static Reply index(Request req) {
        Account user = req.user();
        if (user == null) {
            return Reply.errors("Sign in first").status(403);
        }
        boolean inbox = !"outbox".equals(req.segment(0));
        List<Kiss> mine = new ArrayList<>();
        for (Kiss kiss : req.state.part(Kisses.class).sent) {
            if ((inbox ? kiss.to : kiss.from) == user.id) {
                mine.add(0, kiss);
            }
        }
        int from = Math.max(State.toInt(req.segment(1)) - 1, 0) * PAGE_SIZE;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Kiss kiss : mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE_SIZE, mine.size()))) {
            Account other = req.state.account(inbox ? kiss.from : kiss.to);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", String.valueOf(kiss.id));
            item.put("image", kiss.image.image);
            item.put("images", Collections.singletonMap("file_url", imageUrl(kiss.image)));
            Map<String, Object> logo = new LinkedHashMap<>();
            if (!other.field("logo").isEmpty()) {
                logo.put("small", ApiServer.url("uploads/" + other.field("logo")));
            }
            item.put("user_logo", logo);
            item.put("date_created", kiss.date);
            item.put("message", kiss.message);
            item.put("mark", kiss.viewed ? "1" : "0");
            item.put("name", other.outputName());
            item.put("user_from", String.valueOf(kiss.from));
            item.put("user_to", String.valueOf(kiss.to));
            list.add(item);
            if (inbox) {
                kiss.viewed = true;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", String.valueOf(mine.size()));
        data.put("list", list);
        return Reply.data(data);
    }

    /** Sends the kiss image "kiss" with "message" to the user "object_id". */
    private static Reply send(Request req) {
        Account receiver = req.state.account(req.num("object_id"));
        KissImage image = null;
        for (KissImage each : images(req.state)) {
            image = each.id.equals(req.str("kiss")) ? each : image;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (req.user() == null || receiver == null || receiver == req.user() || image == null) {
            data.put("success", false);
            data.put("error", req.text("error_kiss_send", "The kiss was not sent"));
            return Reply.data(data);
        }
        Kisses kisses = req.state.part(Kisses.class);
        Kiss kiss = new Kiss();
        kiss.id = kisses.sent.size() + 1;
        kiss.from = req.user().id;
        kiss.to = receiver.id;
        kiss.image = image;
        kiss.message = req.str("message");
        kiss.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        kisses.sent.add(kiss);
        data.put("success", req.text("text_kiss_sent", "Your kiss is sent"));
        return Reply.data(data);
    }

    /** The kiss images of the seed, each stored as a file the first time. */
    private static List<KissImage> images(State state) {
        Kisses kisses = state.part(Kisses.class);
        if (kisses.images == null) {
            KissImage[] seed = state.seed("kisses", KissImage[].class);
            kisses.images = new ArrayList<>();
            for (KissImage image : seed == null ? new KissImage[0] : seed) {
                state.files.put("kisses-file/kisses-" + image.image,
                    new State.Upload(image.image, "image/png", square(Integer.parseInt(image.color, 16))));
                kisses.images.add(image);
            }
        }
        return kisses.images;
    }

    private static String imageUrl(KissImage image) {
        return ApiServer.url("uploads/kisses-file/kisses-" + image.image);
    }

    private static byte[] square(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) {
            image.setRGB(i % 48, i / 48, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
