/*
 * Edits one gallery photo: it fetches the photo record by id, downloads the image into a crop view
 * locked to a square, and offers rotate, save-crop and delete. onCreate posts media/getPhoto,
 * builds a Media and starts DownloadImageTaskForCrop, whose onPostExecute records imageWidth and
 * imageHeight and reveals the buttons. The rotate buttons turn the view only after the server
 * accepts the rotation. The save button maps the crop square back to image coordinates using those
 * sizes and the view's rotation, posts media/recrop and returns through History. Delete runs
 * behind a confirm dialog.
 */
package com.selnorix.dpokeke.modules.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.modules.media.api.MediaApiClient;
import com.selnorix.dpokeke.modules.media.handlers.MediaResponseHandler;
import com.selnorix.dpokeke.modules.media.models.GalleryImage;
import com.selnorix.dpokeke.modules.media.models.Media;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Edit Gallery image activity
 */

public class EditImageGalleryActivity extends BaseActivity {

    /**
     * Photo id from the intent extra "id", or 0 when the extra is absent; it is sent as-is to
     * every server call below.
     */
    private  int photoId;
    private String userName;
    /**
     * Server method paths; rotateMethod ends in a slash because the id and angle are appended,
     * e.g. photo 42 rotated left posts "media/rotate/42/90".
     */
    private String getPhotoImageMethod = "media/getPhoto";
    private String rotateMethod = "media/rotate/";
    private String recropMethod = "media/recrop";
    /**
     * Pixel size of the downloaded bitmap, 0 until onPostExecute receives a non-null image; the
     * save button's crop mapping subtracts from these.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Photo record from the media/getPhoto reply; saveImage and deletePhoto read it, so they need
     * that reply to have arrived.
     */
    private Media media;
    private CropImageView photoImageView;
    private LinearLayout fabContainer;
    int PIC_CROP = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Get params
        this.photoId = intent.getIntExtra("id", 0);
        // A null name is replaced on the next statement, so every bundle built later gets a
        // non-null name.
        this.userName = intent.getStringExtra("user_name");
        // check if name is empty
        this.userName = (this.userName == null) ? "" : this.userName;

        photoImageView = (CropImageView) findViewById(R.id.photoImageView);
        // A fixed 1:1 ratio keeps the crop rectangle square, which is why the save handler sends
        // one measured side as both width and height.
        photoImageView.setAspectRatio(1,1);
        photoImageView.setFixedAspectRatio(true);

        RequestParams params = new RequestParams();
        params.put("id", photoId);
        // The reply carries either an "errors" list, each item shown via showMessage, or a "data"
        // map that becomes the Media record.
        ApiClient.getInstance().post(getPhotoImageMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response)
            {
                if (EditImageGalleryActivity.this != null)
                {
                    if (response.containsKey("errors")
                            && response.get("errors") instanceof ArrayList) {
                        ArrayList<String> errors = (ArrayList<String>) response.get("errors");
                        for (String error : errors) {
                            showMessage(error);
                        }
                    } else if (response.containsKey("data")) {
                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        media = new Media();
                        // A load exception is only printed; media stays a new, possibly partly
                        // filled object, and the code goes on to read its file URL.
                        try {
                            media.load(data);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String imageUrl = media.getFileUrl();

                        // With no URL nothing is downloaded, so onPostExecute never runs and this
                        // class never makes the button container visible.
                        if (imageUrl != null)
                        {
                            // The progress shown here is hidden in onPostExecute whether or not
                            // the download succeeded.
                            showProgress(true);
                            DownloadImageTaskForCrop downloadImageTask = new DownloadImageTaskForCrop(photoImageView);
                            downloadImageTask.execute(imageUrl);
                        }
                    }
                }
            }
            @Override
            public void onFailure(Map<String, Object> response)
            {
                if (EditImageGalleryActivity.this != null) {
                    // Failures go to the base handler's default handling.
                    super.onFailure(response);
                }
            }
        });

        fabContainer = (LinearLayout) findViewById(R.id.fabContainer);
        FloatingActionButton fabRotateLeft = (FloatingActionButton) findViewById(R.id.fabRotateLeft);
        FloatingActionButton fabRotateRight = (FloatingActionButton) findViewById(R.id.fabRotateRight);
        FloatingActionButton fabSaveImage = (FloatingActionButton) findViewById(R.id.fabSaveImage);

        // Rotate left: the server call comes first and the view turns by -90 only on success, so
        // the shown image follows the stored one; on failure only the progress is hidden.
        fabRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                RequestParams params = new RequestParams();
                // The path carries 90 while the view turns by -90, so the server and the crop view
                // use opposite signs for this turn.
                ApiClient.getInstance().post(rotateMethod + photoId + "/90", params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> response)
                    {
                        if (EditImageGalleryActivity.this != null)
                        {
                            photoImageView.rotateImage(-90);
                            showProgress(false);

                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        if (EditImageGalleryActivity.this != null) {
                            showProgress(false);
                        }
                    }
                });
            }
        });

        // Rotate right mirrors rotate left: the path angle is -90 and the view turns +90, applied
        // only after the server succeeds.
        fabRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                RequestParams params = new RequestParams();
                ApiClient.getInstance().post(rotateMethod + photoId + "/-90", params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> response)
                    {
                        if (EditImageGalleryActivity.this != null)
                        {
                            photoImageView.rotateImage(90);
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        if (EditImageGalleryActivity.this != null) {
                            showProgress(false);
                        }
                    }
                });
            }
        });

        // Save: converts the crop square to coordinates in the downloaded image's own orientation,
        // posts them to media/recrop, then returns to the previous screen.
        fabSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                Log.d("orientation", "degrees = " + photoImageView.getRotatedDegrees());
                // x1 and y1 are the crop origin in the downloaded image; the switch below picks
                // the formula by the view's current rotation.
                int x1 = 0;
                int y1 = 0;
                int height = photoImageView.getCropRect().width();
                int width = height;
                // Example with an 800x600 download and crop rect left 100, top 50, right 400,
                // bottom 350: at 0 the origin is (100, 50); at 90 x1 = 600 - 350 = 250 and y1 =
                // 100; at 180 x1 = 800 - 400 = 400 and y1 = 600 - 350 = 250; at 270 x1 = 50 and y1
                // = 800 - 400 = 400.
                switch(photoImageView.getRotatedDegrees())
                {
                    case 0:
                        x1 = photoImageView.getCropRect().left;
                        y1 = photoImageView.getCropRect().top;
                        break;
                    case 90:
                        // The rotated cases need imageWidth and imageHeight from a finished
                        // download.
                        x1 = imageHeight - photoImageView.getCropRect().bottom;
                        y1 = photoImageView.getCropRect().left;
                        break;
                    case 180:
                        x1 = imageWidth - photoImageView.getCropRect().right;
                        y1 = imageHeight - photoImageView.getCropRect().bottom;
                        break;
                    case 270:
                        x1 = photoImageView.getCropRect().top;
                        y1 = imageWidth - photoImageView.getCropRect().right;
                        break;
                    // Angles other than the four listed use the unrotated formula.
                    default:
                        x1 = photoImageView.getCropRect().left;
                        y1 = photoImageView.getCropRect().top;
                        break;
                }

                // The server reads the crop under data[...] keys and the photo under upload_id,
                // not id as in media/getPhoto.
                RequestParams params = new RequestParams();
                params.put("data[x1]", x1);
                params.put("data[y1]", y1);
                params.put("data[width]", width);
                params.put("data[height]", height);
                params.put("upload_id", photoId);
                Log.d("coordinates", "x1 = " + x1);
                Log.d("coordinates", "y1 = " + y1);
                Log.d("coordinates", "width = " + width);
                Log.d("coordinates", "height = " + height);
                Log.d("coordinates", "image width = " + imageWidth);
                Log.d("coordinates", "image height = " + imageHeight);

                ApiClient.getInstance().post(recropMethod, params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> response)
                    {
                        if (EditImageGalleryActivity.this != null)
                        {
                            // The cropped bitmap is only tested for null; a null result leaves the
                            // user on this screen with the progress hidden.
                            Bitmap bitmap = photoImageView.getCroppedImage();
                            showProgress(false);
                            if (bitmap != null)
                            {
                                // The confirmation text is queued in the shared Messages store,
                                // looked up by key with the users module's string as the fallback.
                                Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(com.selnorix.dpokeke.modules.users.R.string.image_saved)));
                                int userId = AuthUser.getInstance().getId();

                                Bundle bundle = new Bundle();
                                bundle.putInt("user_id", userId);
                                bundle.putInt("media_id",  photoId);
                                bundle.putString("user_name", userName);
                                History.getInstance().back(bundle);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        if (EditImageGalleryActivity.this != null)
                        {
                            showProgress(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Alternative save that uploads the cropped bitmap itself through MediaApiClient, copying
     * description, permissions and id from media; it does nothing when the crop yields null.
     */
    private void saveImage()
    {
        Bitmap bitmap = photoImageView.getCroppedImage();
        if (bitmap != null)
        {
            showProgress(true);
            GalleryImage galleryImage = new GalleryImage();
            galleryImage.setBitmap(bitmap);
            galleryImage.setDescription(media.getDescription());
            galleryImage.setPermissions(media.getPermissions());
            galleryImage.setId(media.getId());
            // Success follows the same steps as the recrop path; on failure the server errors are
            // shown and the screen stays open.
            MediaApiClient.getInstance().saveImage(galleryImage, new MediaResponseHandler() {
                @Override
                public void onSuccess(String[] messages)
                {
                    if (EditImageGalleryActivity.this != null)
                    {
                        showProgress(false);
                        Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                        int userId = AuthUser.getInstance().getId();
                        int mediaId = media.getId();

                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", userId);
                        bundle.putInt("media_id",  mediaId);
                        bundle.putString("user_name", userName);
                        History.getInstance().back(bundle);
                    }
                }
                @Override
                public void onFailure(String[] errors)
                {
                    if (EditImageGalleryActivity.this != null)
                    {
                        showProgress(false);
                        showMessages(errors);
                    }
                }
            });
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.edit_gallery_photo;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.edit_photo_menu, menu);
        return true;
    }


    /**
     * The delete item opens a confirm dialog and returns false; only the positive button deletes,
     * while the negative button and cancelling just dismiss. Other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_photo_delete)
        {
            AlertDialog.Builder builder = new  AlertDialog.Builder(this);

            builder.setMessage(LanguagePages.getInstance().get("text_confirm_delete", getString(R.string.text_confirm_delete)));
            String btnOk = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
            String btnCancel = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));

            builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deletePhoto();
                }
            });
            builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    dialogInterface.dismiss();
                }
            });
            builder.show();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the loaded Media to deleteImage; on success the server messages are set into the
     * shared Messages store before going back, and on failure they are shown here.
     */
    private void deletePhoto()
    {
        showProgress(true);
        MediaApiClient.getInstance().deleteImage(this.media, new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                if (EditImageGalleryActivity.this != null)
                {
                    showProgress(false);
                    Messages.getInstance().set(messages);
                    onBackPressed();
                }
            }
            @Override
            public void onFailure(String[] errors)
            {
                if (EditImageGalleryActivity.this != null)
                {
                    showProgress(false);
                    showMessages(errors);
                }
            }
        });
    }
    /**
     * Adds the action bar title on top of the base language setup, with the local string resource
     * as the fallback text.
     */
    @Override
    protected LanguagePages setLangs(boolean init)
    {

        LanguagePages pages = super.setLangs(init);
        getSupportActionBar().setTitle(pages.get("text_edit_photo", getString(R.string.text_edit_photo)));

        return pages;
    }

    /**
     * Downloads the photo off the main thread and gives the bitmap to the crop view; the
     * activity's size fields and button row are updated in onPostExecute on the main thread.
     */
    private class DownloadImageTaskForCrop extends AsyncTask<String, Bitmap, Bitmap> {
        CropImageView bmImage;

        public DownloadImageTaskForCrop(CropImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            Random rand = new Random();
            int rnd = rand.nextInt(1000000);
            // A random number from 0 to 999999 is appended as a query string so that each load
            // requests a distinct URL, e.g. "photo.jpg?48213".
            String urldisplay = urls[0] + "?" + String.valueOf(rnd);
            Bitmap mImage = null;
            // URL or network exceptions are reported at WARNING level, and undecodable data makes
            // decodeStream return null; both cases end in a null result.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.WARNING);
            }
            return mImage;
        }

        protected void onPostExecute(Bitmap result) {

            // A null bitmap keeps the previous image and the 0 sizes, yet the progress is still
            // hidden and the buttons are still shown.
            if (result != null && bmImage != null) {
                bmImage.setImageBitmap(result);
                imageWidth = result.getWidth();
                imageHeight = result.getHeight();
            }
            showProgress(false);
            fabContainer.setVisibility(View.VISIBLE);
        }

    }
}
