/*
 * Holds one upload's metadata and draws its images into ImageViews through Picasso. The uploader's
 * logo and a preview are drawn at a fixed 70x70, and the full image is fitted to its view.
 * setImageView also records the URL and a target width, and the private download task reads that
 * width when scaling a bitmap it fetches itself.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.InputStream;
import java.net.URL;

public class FileUpload {

    public String id = null;
    public String userName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String uploadUrl = null;
    public String dateCreated = "";
    public Bitmap userLogoBitmap = null;
    public Bitmap imagePreviewBitmap = null;
    public Boolean isPlaying = false;

    /**
     * Target width in pixels. It is set by setImageView and used by DownloadImageTask to scale an
     * "image_view" bitmap in proportion.
     */
    public int width = 0;

    /**
     * Set user logo to the imageView
     *
     * @param imgView - ImageView object to draw image to
     */
    public void setUserLogo(final ImageView imgView) {

        // The bundled placeholder is decoded and scaled to 70x70 on each call. It is shown while
        // userLogoUrl loads and also if that load fails.
        Resources resources = imgView.getContext().getResources();
        Drawable bLogo = new BitmapDrawable(
                resources,
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.user_logo_dummy), 70, 70, true)
        );

        RequestCreator requestCreator = Picasso.with(imgView.getContext())
                .load(userLogoUrl)
                .placeholder(bLogo)
                .error(bLogo)
                .resize(70, 70);

        requestCreator.into(imgView);
    }

    public void setImagePreview(final ImageView imgView) {

        // Unlike the logo, the preview has no placeholder or error image.
        RequestCreator requestCreator = Picasso.with(imgView.getContext())
                .load(uploadUrl)
                .resize(70, 70);

        requestCreator.into(imgView);
    }

    public void setImageView(final ImageView imgView, String imageUrl, int width) {

        // Stores the URL and width on this object before loading. fit() sizes the request to the
        // view's measured bounds.
        uploadUrl = imageUrl;
        this.width = width;

        RequestCreator requestCreator = Picasso.with(imgView.getContext())
                .load(imageUrl)
                .fit();

        requestCreator.into(imgView);
    }


    /**
     * Download image task
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        /**
         * The value "image_view" selects proportional scaling in onPostExecute; any other value
         * gives a 70x70 bitmap.
         */
        String imageType;

        public DownloadImageTask(ImageView bmImage, String imageType) {
            this.bmImage = bmImage;
            this.imageType = imageType;
        }

        /**
         * Opens the first URL and decodes it on a background thread. Any exception is reported and
         * yields null, which onPostExecute ignores.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mImage = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            }
            return mImage;
        }

        protected void onPostExecute(Bitmap result) {

            if (result != null) {

                if (imageType.equals("image_view")) {

                    // Scales to the stored width and keeps the aspect ratio. For example, width
                    // 300 with a 600x400 bitmap gives a ratio of 0.5 and a height of 200.
                    float ratio = (float) width / result.getWidth();
                    float floatHeight = result.getHeight() * ratio;

                    int height = Math.round(floatHeight);

                    bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, width, height, true));

                } else {

                    bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, 70, 70, true));
                }
            }
        }


    }

}
