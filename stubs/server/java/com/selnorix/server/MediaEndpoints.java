// A stand-in server replacement for the app's site API, used by tests and the start command: gallery photos.
package com.selnorix.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * media/get_list, media/save_image[/id], media/getPhoto, media/rotate/id/90|-90, media/recrop, media/delete_media
 * and likes/like on the users' gallery photos. The photos are images stored as uploads and served by url; the
 * seed ("media" in seed.json) gives each its colour and size, and its image is drawn when first used.
 */
public final class MediaEndpoints {
    static final int PAGE_SIZE = 20;

    /** All the gallery photos. */
    public static class Gallery {
        public List<Photo> photos;
    }

    /** A photo of user_id, its image stored under file; likes holds who likes it. */
    public static class Photo {
        public int id;
        public int user_id;
        public String file;
        public String description = "";
        public int permissions = 4;
        public String date_add;
        public List<Integer> likes = new ArrayList<>();
        /** Seed only: the colour (#RRGGBB) and size of the image to draw. */
        public String color;
        public int width;
        public int height;
    }

    private MediaEndpoints() {
    }

    static void register() {
        ApiServer.on("media/get_list", req -> {
            if (req.state.account(req.num("user_id")) == null) {
                return Reply.errors(req.text("error_user", "This user doesn't exist"));
            }
            List<Photo> photos = new ArrayList<>();
            for (Photo photo : photos(req.state)) {
                if (photo.user_id == req.num("user_id")) {
                    photos.add(photo);
                }
            }
            photos.sort((a, b) -> a.date_add.equals(b.date_add) ? b.id - a.id : b.date_add.compareTo(a.date_add));
            int from = Math.max(req.num("page") - 1, 0) * PAGE_SIZE;
            List<Object> media = new ArrayList<>();
            for (Photo photo : photos.subList(Math.min(from, photos.size()), Math.min(from + PAGE_SIZE, photos.size()))) {
                media.add(record(photo, req.user()));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("media_count", String.valueOf(photos.size()));
            data.put("media", media);
            return Reply.data(data);
        });
        ApiServer.on("media/getPhoto", req -> own(req, req.num("id"), (user, photo) -> Reply.data(record(photo, user))));
        ApiServer.on("media/save_image", req -> {
            Account user = req.user();
            if (user == null) {
                return Reply.errors(req.text("error_sign_in", "Sign in first"));
            }
            State.Upload upload = req.files.get("multiUpload");
            BufferedImage image = upload == null ? null : ImageIO.read(new ByteArrayInputStream(upload.bytes));
            if (image == null) {
                return Reply.errors(req.text("error_image", "The file is not an image"));
            }
            if (!req.segment(0).isEmpty()) {
                return own(req, State.toInt(req.segment(0)), (owner, photo) -> {
                    photo.description = req.str("description");
                    photo.permissions = req.num("permissions");
                    return saved(req, photo, image);
                });
            }
            Photo photo = new Photo();
            for (Photo other : photos(req.state)) {
                photo.id = Math.max(photo.id, other.id);
            }
            photo.id++;
            photo.user_id = user.id;
            photo.description = req.str("description");
            photo.permissions = req.num("permissions");
            photo.date_add = ImEndpoints.now();
            photo.file = store(req.state, image, null);
            photos(req.state).add(photo);
            return saved(req, photo, image);
        });
        ApiServer.on("media/rotate", req -> own(req, State.toInt(req.segment(0)), (user, photo) -> {
            if (!req.segment(1).equals("90") && !req.segment(1).equals("-90")) {
                return Reply.errors(req.text("error_angle", "The photo turns by 90 or -90 degrees"));
            }
            BufferedImage image = image(req.state, photo);
            int width = image.getWidth();
            int height = image.getHeight();
            BufferedImage turned = new BufferedImage(height, width, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // +90 turns counter-clockwise, -90 clockwise.
                    if (req.segment(1).equals("90")) {
                        turned.setRGB(y, width - 1 - x, image.getRGB(x, y));
                    } else {
                        turned.setRGB(height - 1 - y, x, image.getRGB(x, y));
                    }
                }
            }
            store(req.state, turned, photo.file);
            return Reply.data(record(photo, user));
        }));
        ApiServer.on("media/recrop", req -> own(req, req.num("upload_id"), (user, photo) -> {
            BufferedImage image = image(req.state, photo);
            Map<String, Object> area = req.map("data");
            int x = State.toInt(area.get("x1"));
            int y = State.toInt(area.get("y1"));
            int width = State.toInt(area.get("width"));
            int height = State.toInt(area.get("height"));
            if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > image.getWidth() || y + height > image.getHeight()) {
                return Reply.errors(req.text("error_crop", "The crop area is outside the photo"));
            }
            store(req.state, image.getSubimage(x, y, width, height), photo.file);
            return Reply.data(record(photo, user));
        }));
        ApiServer.on("media/delete_media", req -> own(req, req.num("id"), (user, photo) -> {
            photos(req.state).remove(photo);
            req.state.files.remove(photo.file);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", 1);
            return Reply.data(data);
        }));
        ApiServer.on("likes/like", req -> FriendsEndpoints.signedIn(req, user -> {
            Photo photo = photo(req.state, req.num("like_id"));
            if (photo == null) {
                return Reply.errors(req.text("error_photo", "This photo doesn't exist"));
            }
            boolean likes = photo.likes.contains(user.id);
            if ("like".equals(req.str("action")) && !likes) {
                photo.likes.add(user.id);
            } else if ("unlike".equals(req.str("action")) && likes) {
                photo.likes.remove(Integer.valueOf(user.id));
            } else {
                return Reply.errors(req.text(likes ? "error_liked" : "error_not_liked",
                    likes ? "You already like this photo" : "You don't like this photo"));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("likes_count", photo.likes.size());
            return Reply.data(data);
        }));
    }

    /** What a photo call does to a photo of the signed-in user. */
    interface OwnCall {
        Reply apply(Account user, Photo photo) throws IOException;
    }

    /** Calls the call with the signed-in user's photo of this id; someone else's photo is refused. */
    static Reply own(Request req, int id, OwnCall call) throws IOException {
        Account user = req.user();
        if (user == null) {
            return Reply.errors(req.text("error_sign_in", "Sign in first"));
        }
        Photo photo = photo(req.state, id);
        return photo == null || photo.user_id != user.id
            ? Reply.errors(req.text("error_photo", "This photo doesn't exist")) : call.apply(user, photo);
    }

    /** The photo as the client's Media reads it; is_liked tells whether the viewer likes it. */
    static Map<String, Object> record(Photo photo, Account viewer) {
        String url = ApiServer.url("uploads/" + photo.file);
        Map<String, Object> thumbs = new LinkedHashMap<>();
        for (String size : new String[] {"small", "middle", "big", "great"}) {
            thumbs.put(size, url);
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", String.valueOf(photo.id));
        record.put("user_id", String.valueOf(photo.user_id));
        record.put("file_url", url);
        record.put("thumbs", thumbs);
        record.put("description", photo.description);
        record.put("permissions", String.valueOf(photo.permissions));
        record.put("date_add", photo.date_add);
        record.put("likes_count", photo.likes.size());
        record.put("is_liked", viewer != null && photo.likes.contains(viewer.id));
        return record;
    }

    public static Photo photo(State state, int id) {
        for (Photo photo : photos(state)) {
            if (photo.id == id) {
                return photo;
            }
        }
        return null;
    }

    /** The stored image of a photo. */
    public static BufferedImage image(State state, Photo photo) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(state.files.get(photo.file).bytes));
    }

    private static Reply saved(Request req, Photo photo, BufferedImage image) throws IOException {
        store(req.state, image, photo.file);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", String.valueOf(photo.id));
        return Reply.data(data).success(req.text("image_uploaded", "The photo is uploaded"));
    }

    /** Stores the image as PNG, under its old name when it has one; gives the name. */
    private static String store(State state, BufferedImage image, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        if (name == null) {
            String url = state.store(new State.Upload("photo.png", "image/png", out.toByteArray()));
            return url.substring(url.lastIndexOf('/') + 1);
        }
        state.files.put(name, new State.Upload(name, "image/png", out.toByteArray()));
        return name;
    }

    /** All the photos, read from the seed on first use, each seed photo with its image drawn. */
    public static List<Photo> photos(State state) {
        Gallery gallery = state.part(Gallery.class);
        if (gallery.photos == null) {
            gallery.photos = new ArrayList<>();
            Photo[] seed = state.seed("media", Photo[].class);
            for (Photo photo : seed == null ? new Photo[0] : seed) {
                BufferedImage image = new BufferedImage(photo.width, photo.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.decode(photo.color));
                graphics.fillRect(0, 0, photo.width, photo.height);
                graphics.dispose();
                try {
                    photo.file = store(state, image, null);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                gallery.photos.add(photo);
            }
        }
        return gallery.photos;
    }
}
