/*
 * Lets the signed-in user re-crop, rotate or delete their avatar. On creation it asks the server
 * for the avatar URL, downloads the bitmap on a background task into a crop view locked to a
 * square, and records the bitmap's pixel size. The floating buttons send rotate and recrop
 * requests, and the recrop mapping uses that recorded size to undo the view's rotation. The delete
 * menu item asks for confirmation, then saves the user with an icon-delete flag. After a
 * successful recrop or delete, the shared logo bitmap and the inherited logo view are updated, a
 * message is queued and the screen closes.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users.models.User;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class EditPhotoActivity extends BaseActivity {

    /**
     * Loaded from AuthUser on creation; deleteAvatar and saveImage both save through this
     * instance.
     */
    private User user;
    private CropImageView avatarImageView;
    private LinearLayout fabContainer;

    /**
     * Server endpoint paths. The rotate path ends with a slash because the click handlers append a
     * degree value such as "90" or "-90".
     */
    private String getAvatarImageMethod = "users/loadAvatar";
    private String rotateMethod = "users/photoRotate/";
    private String recropMethod = "users/recropAvatar";
    /**
     * Pixel size of the downloaded avatar, set only in DownloadImageTaskForCrop.onPostExecute.
     * Both stay 0 until a download succeeds, and the save button's rotation mapping reads them.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    int PIC_CROP = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = AuthUser.getInstance().load();

        avatarImageView = (CropImageView) findViewById(R.id.avatarImageView);
        // Locks the crop frame to a square. This is why the save handler sends a height equal to
        // the crop width.
        avatarImageView.setAspectRatio(1, 1);
        avatarImageView.setFixedAspectRatio(true);

        /***********************************************************************
         Load user's avatar
         **********************************************************************/
        RequestParams params = new RequestParams();
        // The response is checked in order. An errors list is shown one message at a time;
        // otherwise a data map holding a string image_url starts the download. Any other shape of
        // response does nothing, and no progress is shown.
        ApiClient.getInstance().post(getAvatarImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {

                if (EditPhotoActivity.this != null) {

                    if (response.containsKey("errors") && response.get("errors") instanceof ArrayList) {

                        ArrayList<String> errors = (ArrayList<String>) response.get("errors");
                        for (String error : errors)
                            showMessage(error);

                    } else if (response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {

                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        if (data.containsKey("image_url") && data.get("image_url") instanceof String) {

                            String imageUrl = String.valueOf(data.get("image_url"));
                            if (imageUrl != null) {

                                // The progress is hidden again in the download task's
                                // onPostExecute, whether or not the bitmap decoded.
                                showProgress(true);

                                // Appends a random number from 0 to 999999 as a query string, e.g.
                                // url?48213, so consecutive loads almost never request the same
                                // URL.
                                int rnd = new Random().nextInt(1000000);

                                DownloadImageTaskForCrop downloadImageTask = new DownloadImageTaskForCrop(avatarImageView);
                                downloadImageTask.execute(imageUrl + "?" + String.valueOf(rnd));
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Map<String, Object> response) {
                if (EditPhotoActivity.this != null) {
                    // Hands the failure to ApiResponseHandler's default handling.
                    super.onFailure(response);
                }
            }
        });



        fabContainer = (LinearLayout) findViewById(R.id.fabContainer);

        FloatingActionButton fabRotateLeft = (FloatingActionButton) findViewById(R.id.fabRotateLeft);
        FloatingActionButton fabRotateRight = (FloatingActionButton) findViewById(R.id.fabRotateRight);
        FloatingActionButton fabSaveImage = (FloatingActionButton) findViewById(R.id.fabSaveImage);


        // Rotate-left posts "90" to the server and turns the view by -90 only after the server
        // succeeds, so the preview follows the stored copy. On failure only the progress is
        // hidden.
        fabRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                RequestParams params = new RequestParams();
                ApiClient.getInstance().post(rotateMethod+"90", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {

                        if (EditPhotoActivity.this != null) {

                            avatarImageView.rotateImage(-90);
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        if (EditPhotoActivity.this != null) {
                            showProgress(false);
                        }
                    }
                });

            }
        });

        // Mirrors the left button with opposite signs: the server gets "-90" and the view turns by
        // +90.
        fabRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                RequestParams params = new RequestParams();
                ApiClient.getInstance().post(rotateMethod+"-90", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {

                        if (EditPhotoActivity.this != null) {

                            avatarImageView.rotateImage(90);
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        if (EditPhotoActivity.this != null) {
                            showProgress(false);
                        }
                    }
                });
            }
        });

        fabSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                Log.d("orientation", "degrees = "+avatarImageView.getRotatedDegrees());


                int x1 = 0;
                int y1 = 0;
                // The crop is sent as a square of the crop rect's width, matching the 1:1 frame
                // fixed in onCreate.
                int width = avatarImageView.getCropRect().width();
                int height = width;



                // Map the crop origin back to the unrotated image coordinates
                switch (avatarImageView.getRotatedDegrees()) {

                    case 0:

                        x1 = avatarImageView.getCropRect().left;
                        y1 = avatarImageView.getCropRect().top;

                        break;

                    // Example at 90 degrees: with imageHeight 600 and a crop rect whose left is
                    // 120 and bottom is 450, the origin sent is x1 = 600 - 450 = 150 and y1 = 120.
                    case 90:

                        x1 = imageHeight - avatarImageView.getCropRect().bottom;
                        y1 = avatarImageView.getCropRect().left;

                        break;

                    // At 180 degrees both axes are measured from the far edges. With imageWidth
                    // 800, right 700, imageHeight 600 and bottom 500, this gives x1 = 100 and y1 =
                    // 100.
                    case 180:

                        x1 = imageWidth - avatarImageView.getCropRect().right;
                        y1 = imageHeight - avatarImageView.getCropRect().bottom;

                        break;

                    // At 270 degrees the rect's top becomes x1, and imageWidth minus the rect's
                    // right becomes y1.
                    case 270:

                        x1 = avatarImageView.getCropRect().top;
                        y1 = imageWidth - avatarImageView.getCropRect().right;

                        break;

                    // Any other angle is treated like 0, using the rect's left and top unchanged.
                    default:

                        x1 = avatarImageView.getCropRect().left;
                        y1 = avatarImageView.getCropRect().top;

                        break;
                }

                RequestParams params = new RequestParams();
                params.put("x1", x1);
                params.put("y1", y1);
                params.put("width", width);
                params.put("height", height);

                Log.d("coordinates", "x1 = "+x1);
                Log.d("coordinates", "y1 = "+y1);
                Log.d("coordinates", "width = "+width);
                Log.d("coordinates", "height = "+height);
                Log.d("coordinates", "image width = "+imageWidth);
                Log.d("coordinates", "image height = "+imageHeight);

                // The server does the crop from these four values; the local view is not changed
                // until it answers.
                ApiClient.getInstance().post(recropMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {

                        if (EditPhotoActivity.this != null) {

                            // The local preview is cut from the view only after the server has
                            // stored the crop. The progress is hidden either way; the logo is
                            // updated and the screen closed only when this bitmap is non-null.
                            Bitmap bitmap = avatarImageView.getCroppedImage();
                            showProgress(false);

                            if (bitmap != null) {

                                // Shrinks the cropped bitmap to a 100x100 thumbnail kept in
                                // Settings, then shows it in the inherited userLogo view.
                                Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);

                                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                                Messages.getInstance().add(
                                        LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved))
                                );
                                // The success message is queued before the screen is left.
                                onBackPressed();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {

                        // On failure only the progress is hidden; no message is shown.
                        if (EditPhotoActivity.this != null) {
                            showProgress(false);
                        }
                    }
                });
            }
        });

    }

    /**
     * Another save path that uploads the locally cropped bitmap through the user model instead of
     * asking the server to recrop. It does nothing when the crop yields null. Success updates the
     * logo and closes the screen as the recrop path does; failure shows the returned errors.
     */
    private void saveImage() {

        final Bitmap bitmap = avatarImageView.getCroppedImage();

        if (bitmap != null) {

            showProgress(true);

            // The bitmap is attached to the user's icon before save so it goes with that request.
            user.getIcon().setUpload(bitmap);
            user.save(new UsersResponseHandler() {
                @Override
                public void onSuccess() {

                    Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);

                    userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                    showProgress(false);
                    Messages.getInstance().add(
                            LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved))
                    );
                    onBackPressed();
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);
                    showMessages(errors);
                }
            });
        }
    }



    /***************************************************************************
     * Download Avatar Image
     **************************************************************************/
    private class DownloadImageTaskForCrop extends AsyncTask<String, Bitmap, Bitmap> {
        /**
         * Target crop view. onPostExecute fills it and copies the bitmap's size into the
         * activity's imageWidth and imageHeight.
         */
        CropImageView bmImage;

        public DownloadImageTaskForCrop(CropImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the main thread and reads only the first URL. The stream is closed by
         * try-with-resources. The result is null when opening or decoding fails, and any exception
         * is reported to the crash log first.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mImage = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            }
            return mImage;
        }

        /**
         * Runs on the main thread. It hides the progress and shows the button container even when
         * the download failed; in that case the recorded image size is left unchanged.
         */
        protected void onPostExecute(Bitmap result) {

            if (result != null && bmImage != null) {
                bmImage.setImageBitmap(result);
                imageWidth = result.getWidth();
                imageHeight = result.getHeight();
            }

            showProgress(false);
            fabContainer.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getActivityLayout() {
        return R.layout.edit_photo;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_photo_menu, menu);
        return true;
    }

    /**
     * The delete item only opens a confirmation dialog and returns false; deletion starts from the
     * dialog's positive button. All other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.action_photo_delete:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(LanguagePages.getInstance().get(
                        "text_confirm_delete", getString(R.string.text_confirm_delete)
                ));

                String btnOk = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
                String btnCancel = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));

                builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // approve
                        dialog.dismiss();
                        deleteAvatar();
                    }
                });
                builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Back or a touch outside cancels the dialog. As with the negative button, it only
                // closes the dialog.
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    /**
     * Saves the user with the icon-delete flag set and clears the flag in both callbacks, so it
     * does not carry into a later save. On success the logo falls back to the bundled placeholder
     * drawable as a 100x100 thumbnail, the AuthUser copy is marked as having no logo and its icon
     * is reset, and the screen closes with a saved message. On failure the server errors are shown
     * and the screen stays open.
     */
    private void deleteAvatar() {

        showProgress(true);

        user.setIconDelete(true);

        user.save(new UsersResponseHandler() {
            @Override
            public void onSuccess() {

                user.setIconDelete(false);
                AuthUser.getInstance().setIsLogo(false);

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_logo_dummy);

                Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);

                userLogo.setImageBitmap(Settings.mUserLogoBitmap);

                AuthUser.getInstance().setActivity(false);
                AuthUser.getInstance().getIcon().reset();
                showProgress(false);
                Messages.getInstance().add(
                        LanguagePages.getInstance().get("text_saved", getString(R.string.message_profile_saved))
                );
                onBackPressed();
            }

            @Override
            public void onFailure(String[] errors) {

                user.setIconDelete(false);

                showProgress(false);
                showMessages(errors);
            }
        });

    }

    /**
     * Extends the base language setup to set the action bar title, falling back to the bundled
     * string when the pages have no text_edit_photo entry.
     */
    @Override
    protected LanguagePages setLangs(boolean initDB) {

        LanguagePages languagePages = super.setLangs(initDB);

        getSupportActionBar().setTitle(languagePages.get("text_edit_photo", getString(R.string.text_edit_photo)));

        return languagePages;
    }
}
