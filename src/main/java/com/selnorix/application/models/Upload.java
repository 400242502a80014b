/*
 * Keeps image URLs and decoded bitmaps per thumbnail name, plus one separate uploaded bitmap. get
 * returns a cached bitmap or starts a background download, whose result setUpload stores before
 * notifying observers so they can call get again.
 */
package com.selnorix.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.crash.FirebaseCrash;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Random;

public class Upload extends Observable {
    private HashMap<String, String> urls = new HashMap<>();
    private HashMap<String, Bitmap> images = new HashMap<>();
    private Bitmap image;

    /**
     * Returns null while a download is pending, and each call for an uncached thumb with a URL
     * starts another download.
     */
    public Bitmap get(String thumb) {
        Bitmap image = null;
        if (images.containsKey(thumb)) {
            image = images.get(thumb);
        } else {
            if (urls.containsKey(thumb)) {
                new DownloadImageTask(this, thumb).execute(urls.get(thumb));
            }
        }
        return image;
    }

    /**
     * Replaces the bitmap map and notifies observers; URLs are kept, so bitmaps can be downloaded
     * again.
     */
    public Upload reset() {
        images = new HashMap<>();

        setChanged();
        notifyObservers();

        return this;
    }

    public String getImagePath(String thumb) {
        return urls.containsKey(thumb) ? urls.get(thumb) : null;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Drops everything without notifying observers.
     */
    public void clearImages() {
        image = null;
        urls.clear();
        images.clear();
    }
    /**
     * Appends a random query number from 0 to 999999, so "a.jpg" becomes something like
     * "a.jpg?4821" and each call stores a different URL string. A "big" thumb is fetched at once
     * unless its bitmap is already cached.
     */
    public Upload set(String thumb, String url) {
        Random rand = new Random();
        int randomNum = rand.nextInt(1000000);

        urls.put(thumb, url + "?" + String.valueOf(randomNum));

        if (thumb.equals("big")) {
            get("big");
        }
        return this;
    }

    public Upload setUpload(Bitmap image) {

        this.image = image;

        setChanged();
        notifyObservers();

        return this;
    }

    public Upload setUpload(String thumb, Bitmap image) {

        images.put(thumb, image);

        setChanged();
        notifyObservers();

        return this;
    }

    /**
     * Unlike reset, this clears bitmaps without notifying observers.
     */
    public Upload clearCache() {
        images.clear();
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        image = null;
        urls.clear();
        images.clear();
        super.finalize();
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Upload upload;
        private String thumb;

        public DownloadImageTask(Upload upload, String thumb) {
            this.thumb = thumb;
            this.upload = upload;
        }

        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon = null;
            try (InputStream in = new java.net.URL(urlDisplay).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
            return mIcon;
        }

        /**
         * A failed download stores null under the thumb, so later get calls return null without
         * downloading again until the bitmaps are cleared.
         */
        protected void onPostExecute(Bitmap result) {
            this.upload.setUpload(thumb, result);
        }
    }

}
