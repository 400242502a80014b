package com.selnorix.dpokeke.modules.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnorix.Driver;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Slider;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.application.FeedbackActivity;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.dpokeke.modules.media.api.MediaApiClient;
import com.selnorix.dpokeke.modules.media.handlers.MediaResponseHandler;
import com.selnorix.dpokeke.modules.media.models.GalleryImage;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.MediaEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.util.Arrays;

@RunWith(AppRunner.class)
public class MediaTest {
    /** The slider of a user, built on a ViewStub of a signed-in screen as the profile builds it. */
    private static Slider slider(Activity screen, int userId, String name) {
        ViewStub stub = new ViewStub(screen);
        ((ViewGroup) screen.findViewById(R.id.container)).addView(stub);
        Slider slider = ApplicationDating.getInstance().getMediaSlider(userId, name, stub);
        Driver.waitUntil(() -> slider.getCount() > 0);
        return slider;
    }

    private static View page(Activity screen, int index) {
        return ((ViewFlipper) screen.findViewById(R.id.slider_flipper)).getChildAt(index);
    }

    private static BufferedImage served(int photoId) throws Exception {
        synchronized (ApiServer.class) {
            MediaEndpoints.Photo photo = MediaEndpoints.photo(ApiServer.state(), photoId);
            return photo == null ? null : MediaEndpoints.image(ApiServer.state(), photo);
        }
    }

    @Test
    public void theSliderShowsEachPhotoWithNameDateAndLikes() {
        Driver.signIn("anna@example.com", "anna123");
        FeedbackActivity screen = Driver.launch(FeedbackActivity.class);
        assertEquals(1, slider(screen, 2, "Boris").getCount());
        View page = page(screen, 0);
        assertEquals("Boris, Apr 15,2024", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.likesCount)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.likesBox).getVisibility());
        Driver.waitUntil(() -> ((ImageView) page.findViewById(R.id.photo)).getDrawable() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.slider_next).getVisibility());
    }

    @Test
    public void theHeartLikesAndUnlikesAndTheCountFollows() {
        Driver.signIn("anna@example.com", "anna123");
        FeedbackActivity screen = Driver.launch(FeedbackActivity.class);
        slider(screen, 3, "Clara");
        TextView count = (TextView) page(screen, 0).findViewById(R.id.likesCount);
        View heart = page(screen, 0).findViewById(R.id.like);
        heart.performClick();
        Driver.waitUntil(() -> count.getText().toString().equals("1"));
        synchronized (ApiServer.class) {
            assertEquals(Arrays.asList(1), MediaEndpoints.photo(ApiServer.state(), 4).likes);
        }
        heart.performClick();
        Driver.waitUntil(() -> count.getText().toString().equals("0"));
        synchronized (ApiServer.class) {
            assertTrue(MediaEndpoints.photo(ApiServer.state(), 4).likes.isEmpty());
        }
    }

    @Test
    public void aLikeOfAPhotoThatIsGoneIsRefusedAndTheCountStays() {
        Driver.signIn("anna@example.com", "anna123");
        FeedbackActivity screen = Driver.launch(FeedbackActivity.class);
        slider(screen, 3, "Clara");
        synchronized (ApiServer.class) {
            MediaEndpoints.photos(ApiServer.state()).remove(MediaEndpoints.photo(ApiServer.state(), 4));
        }
        page(screen, 0).findViewById(R.id.like).performClick();
        Driver.waitUntil(() -> "This photo doesn't exist".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", ((TextView) page(screen, 0).findViewById(R.id.likesCount)).getText().toString());
    }

    @Test
    public void theFullSizeViewShowsTheImage() throws Exception {
        Driver.signIn("anna@example.com", "anna123");
        Driver.launch(FeedbackActivity.class);
        String url;
        synchronized (ApiServer.class) {
            url = ApiServer.url("uploads/" + MediaEndpoints.photo(ApiServer.state(), 3).file);
        }
        ViewImageActivity view = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class)
            .putExtra("image_url", url).putExtra("media_type", "gallery_image"));
        ImageView image = (ImageView) view.findViewById(R.id.image);
        Driver.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anUploadedPhotoIsStoredAndShownInTheSlider() throws Exception {
        Driver.signIn("anna@example.com", "anna123");
        FeedbackActivity screen = Driver.launch(FeedbackActivity.class);
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String[] saved = new String[1];
        MediaApiClient.getInstance().saveImage(new GalleryImage().setBitmap(bitmap), new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                saved[0] = messages[0];
            }
        });
        Driver.waitUntil(() -> saved[0] != null);
        assertEquals("The photo is uploaded", saved[0]);
        assertEquals(30, served(5).getWidth());
        assertEquals(3, slider(screen, 1, "Anna").getCount());
    }

    @Test
    public void aGuestsUploadIsRefused() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        String[] errors = new String[1];
        MediaApiClient.getInstance().saveImage(new GalleryImage().setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
            new MediaResponseHandler() {
                @Override
                public void onFailure(String[] texts) {
                    errors[0] = texts[0];
                }
            });
        Driver.waitUntil(() -> errors[0] != null);
        assertEquals("Sign in first", errors[0]);
    }

    /** Opens the own photo at the slider page for editing and waits for its download. */
    private static EditImageGalleryActivity edit(int index) {
        Driver.signIn("anna@example.com", "anna123");
        FeedbackActivity screen = Driver.launch(FeedbackActivity.class);
        slider(screen, 1, "Anna");
        assertEquals(View.GONE, page(screen, index).findViewById(R.id.likesBox).getVisibility());
        page(screen, index).findViewById(R.id.photo).performClick();
        EditImageGalleryActivity editor = Driver.follow(EditImageGalleryActivity.class);
        Driver.waitUntil(() -> editor.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
        return editor;
    }

    @Test
    public void anOwnPhotoIsRotatedAndCroppedOnTheServer() throws Exception {
        EditImageGalleryActivity editor = edit(1);
        assertEquals(1, editor.getIntent().getIntExtra("id", 0));
        editor.findViewById(R.id.fabRotateRight).performClick();
        Driver.waitUntil(() -> editor.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals(60, served(1).getWidth());
        assertEquals(80, served(1).getHeight());
        editor.findViewById(R.id.fabSaveImage).performClick();
        FeedbackActivity back = Driver.follow(FeedbackActivity.class);
        assertEquals(1, back.getIntent().getIntExtra("media_id", 0));
        assertEquals(60, served(1).getWidth());
        assertEquals(60, served(1).getHeight());
        Driver.waitUntil(() -> Driver.texts(back).contains("Image saved"));
    }

    @Test
    public void anOwnPhotoIsDeletedAfterTheConfirmation() throws Exception {
        EditImageGalleryActivity editor = edit(0);
        shadowOf(editor).clickMenuItem(R.id.action_photo_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FeedbackActivity back = Driver.follow(FeedbackActivity.class);
        assertNull(served(2));
        Driver.waitUntil(() -> Driver.texts(back).contains("The photo is deleted"));
    }

    @Test
    public void someoneElsesPhotoIsNotOpenedForEditing() {
        Driver.signIn("anna@example.com", "anna123");
        EditImageGalleryActivity editor = Driver.launch(new Intent(RuntimeEnvironment.getApplication(),
            EditImageGalleryActivity.class).putExtra("id", 3).putExtra("user_name", "Anna"));
        Driver.waitUntil(() -> Driver.texts(editor).contains("This photo doesn't exist"));
        assertFalse(editor.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
    }
}
