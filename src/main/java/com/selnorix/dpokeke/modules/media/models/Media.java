package com.selnorix.dpokeke.modules.media.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selnorix.application.Base;
import com.selnorix.application.models.Notifications;
import com.selnorix.dpokeke.modules.media.api.LikesApiClient;
import com.selnorix.dpokeke.modules.media.handlers.LikesResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

/**
 * A gallery photo: its record from the server, its likes, and its "great" bitmap, which it downloads
 * itself on first request. Observers hear of each like change and of the downloaded bitmap.
 */
public class Media extends Observable {

    private int id = 0;
    private String fileUrl;
    private String description = "";
    private int permissions = 0;
    private Date dateCreated;
    private int likesCount = 0;
    private boolean likesAdded = false;
    private Map<String, String> thumbs = new HashMap<>();
    private Map<String, Bitmap> photo = null;

    /**
     * Load a record: id, file_url, thumbs {small, middle, big, great}, description, permissions,
     * date_add (yyyy-MM-dd HH:mm:ss), likes_count and is_liked.
     * @param data Record
     * @return Media
     */
    public Media load(Map<String, Object> data) throws Exception {
        id = (int) Double.parseDouble(String.valueOf(data.get("id")));
        fileUrl = data.get("file_url") == null ? null : String.valueOf(data.get("file_url"));
        if (data.get("description") != null) description = String.valueOf(data.get("description"));
        if (data.get("permissions") != null) permissions = (int) Double.parseDouble(String.valueOf(data.get("permissions")));
        dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(String.valueOf(data.get("date_add")));
        if (data.get("likes_count") != null) likesCount = (int) Double.parseDouble(String.valueOf(data.get("likes_count")));
        likesAdded = Boolean.TRUE.equals(data.get("is_liked"));
        if (data.get("thumbs") instanceof Map) {
            for (Map.Entry<?, ?> thumb : ((Map<?, ?>) data.get("thumbs")).entrySet()) {
                thumbs.put(String.valueOf(thumb.getKey()), String.valueOf(thumb.getValue()));
            }
        }
        return this;
    }

    public int getId() { return id; }

    public String getFileUrl() { return fileUrl; }

    public String getDescription() { return description; }

    public int getPermissions() { return permissions; }

    public Date getDateCreated() { return dateCreated; }

    public int getLikesCount() { return likesCount; }

    public boolean isLikesAdded() { return likesAdded; }

    /**
     * The downloaded bitmaps by size. The first call starts the download of "great" (the file itself
     * when there is no such thumb); observers are notified when it is there.
     * @return bitmaps
     */
    public Map<String, Bitmap> getPhoto() {
        if (photo == null) {
            photo = new HashMap<>();
            String url = thumbs.containsKey("great") ? thumbs.get("great") : fileUrl;
            if (url != null) {
                new DownloadTask().execute(url);
            }
        }
        return photo;
    }

    /**
     * Like the photo; the count and the heart follow once the server agrees.
     */
    public void like() {
        LikesApiClient.getInstance().like(String.valueOf(id), new LikesHandler(true));
    }

    /**
     * Take the like back.
     */
    public void unlike() {
        LikesApiClient.getInstance().unlike(String.valueOf(id), new LikesHandler(false));
    }

    /**
     * The bitmap compressed in the format, to upload.
     */
    public static ByteArrayInputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        return (ByteArrayInputStream) Base.asByteArray(bitmap, format);
    }

    private class LikesHandler extends LikesResponseHandler {
        private final boolean like;

        LikesHandler(boolean like) {
            this.like = like;
        }

        @Override
        public void onSuccess() {
            likesAdded = like;
            likesCount += like ? 1 : -1;
            setChanged();
            notifyObservers();
        }

        @Override
        public void onFailure(String[] errors) {
            Notifications.getInstance().toast(TextUtils.join(", ", errors));
        }
    }

    private class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                InputStream in = new URL(urls[0]).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Base.crashReport(e, 2);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                photo.put("great", bitmap);
                setChanged();
                notifyObservers();
            }
        }
    }
}
