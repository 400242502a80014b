/*
 * Robolectric tests, run under AppRunner, of the profile photo slider, likes, full-size logo
 * viewing, guest uploads and the photo editor, driven through the app's views while checking the
 * test server's state. Helpers sign in, find a profile's photos row and wait until its ViewFlipper
 * has pages; tests then click, follow the started activity and wait on texts or server data.
 * Server state is read and changed only inside synchronized (ApiServer.class) blocks. served()
 * gives the image the server holds for a photo id, or null once that photo is gone.
 */
package com.selnorix.dpokeke.modules.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnorix.Driver;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.dpokeke.modules.media.api.MediaApiClient;
import com.selnorix.dpokeke.modules.media.handlers.MediaResponseHandler;
import com.selnorix.dpokeke.modules.media.models.GalleryImage;
import com.selnorix.dpokeke.modules.users.MyProfileActivity;
import com.selnorix.dpokeke.modules.users.MyProfileTest;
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
    /** The photos row of a profile's list, once its slider holds the photos. */
    private static View photos(RecyclerView rows, int position) {
        // The wait makes the helper return only once the slider has at least one page, so callers
        // can index pages right away.
        View row = Social.row(rows, position);
        Driver.waitUntil(() -> ((ViewFlipper) row.findViewById(R.id.slider_flipper)).getChildCount() > 0);
        return row;
    }

    /** The photos row of another user's profile, signed in as anna. */
    private static View photosOf(int userId) {
        Driver.signIn("anna@example.com", "anna123");
        // On another user's profile the photos row is at position 1; position 0 is the user card,
        // as theProfileCardsLogoOpensFullSize uses.
        return photos((RecyclerView) Social.profile(userId).findViewById(R.id.container), 1);
    }

    private static View page(View photos, int index) {
        // ViewGroup.getChildAt returns null past the last page, so callers index only after
        // photos() has waited.
        return ((ViewFlipper) photos.findViewById(R.id.slider_flipper)).getChildAt(index);
    }

    private static BufferedImage served(int photoId) throws Exception {
        // The photo lookup and the image read happen under the same lock, so they see one state of
        // the server.
        synchronized (ApiServer.class) {
            MediaEndpoints.Photo photo = MediaEndpoints.photo(ApiServer.state(), photoId);
            return photo == null ? null : MediaEndpoints.image(ApiServer.state(), photo);
        }
    }

    @Test
    public void theSliderShowsEachPhotoWithNameDateAndLikes() {
        View photos = photosOf(2);
        // User 2 has a single photo, so there is one page and the next arrow stays gone.
        assertEquals(1, ((ViewFlipper) photos.findViewById(R.id.slider_flipper)).getChildCount());
        View page = page(photos, 0);
        // The caption joins the owner's name and the date, with no space after the comma.
        assertEquals("Boris, Apr 15,2024", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.likesCount)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.likesBox).getVisibility());
        // The picture loads apart from the caption, so this waits for its drawable instead of
        // asserting it at once.
        Driver.waitUntil(() -> ((ImageView) page.findViewById(R.id.photo)).getDrawable() != null);
        assertEquals(View.GONE, photos.findViewById(R.id.slider_next).getVisibility());
    }

    @Test
    public void theHeartLikesAndUnlikesAndTheCountFollows() {
        View photos = photosOf(3);
        TextView count = (TextView) page(photos, 0).findViewById(R.id.likesCount);
        View heart = page(photos, 0).findViewById(R.id.like);
        // The first click likes photo 4: the count goes from 0 to 1 and the server stores liker id
        // 1.
        heart.performClick();
        Driver.waitUntil(() -> count.getText().toString().equals("1"));
        synchronized (ApiServer.class) {
            assertEquals(Arrays.asList(1), MediaEndpoints.photo(ApiServer.state(), 4).likes);
        }
        // A second click on the same heart unlikes: the count returns to 0 and the server's like
        // list is empty.
        heart.performClick();
        Driver.waitUntil(() -> count.getText().toString().equals("0"));
        synchronized (ApiServer.class) {
            assertTrue(MediaEndpoints.photo(ApiServer.state(), 4).likes.isEmpty());
        }
    }

    @Test
    public void aLikeOfAPhotoThatIsGoneIsRefusedAndTheCountStays() {
        View photos = photosOf(3);
        synchronized (ApiServer.class) {
            // Photo 4 is removed on the server after its page is shown, so the page still offers
            // the heart but the server refuses the like.
            MediaEndpoints.photos(ApiServer.state()).remove(MediaEndpoints.photo(ApiServer.state(), 4));
        }
        page(photos, 0).findViewById(R.id.like).performClick();
        Driver.waitUntil(() -> "This photo doesn't exist".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal comes as a toast and the shown count must stay 0, not be raised locally.
        assertEquals("0", ((TextView) page(photos, 0).findViewById(R.id.likesCount)).getText().toString());
    }

    @Test
    public void theProfileCardsLogoOpensFullSize() {
        synchronized (ApiServer.class) {
            // User 2's logo field is pointed at photo 3's file, so the card's logo has a served
            // image to open.
            ApiServer.state().account(2).fields.put("logo", MediaEndpoints.photo(ApiServer.state(), 3).file);
        }
        Driver.signIn("anna@example.com", "anna123");
        View card = Social.row((RecyclerView) Social.profile(2).findViewById(R.id.container), 0);
        card.findViewById(R.id.user_logo).performClick();
        ViewImageActivity view = Driver.follow(ViewImageActivity.class);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // Waits for a BitmapDrawable rather than any drawable, since the width check needs its
        // bitmap.
        Driver.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aGuestsUploadIsRefused() {
        // No sign-in happens here, so the upload goes out as a guest; it starts only once the
        // language pages have loaded.
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        // A one-element array lets the anonymous handler hand the first error text back to the
        // test.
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

    /** Opens the own photo at the slider page of my profile for editing and waits for its download. */
    private static EditImageGalleryActivity edit(int index) {
        View photos = photos(MyProfileTest.myProfile(), 2);
        // On my own profile the photos row is at position 2, and own photos show no likes box.
        assertEquals(View.GONE, page(photos, index).findViewById(R.id.likesBox).getVisibility());
        page(photos, index).findViewById(R.id.photo).performClick();
        EditImageGalleryActivity editor = Driver.follow(EditImageGalleryActivity.class);
        // The editor's buttons appear once the photo has downloaded, so this wait marks it ready.
        Driver.waitUntil(() -> editor.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
        return editor;
    }

    @Test
    public void anOwnPhotoIsRotatedAndCroppedOnTheServer() throws Exception {
        EditImageGalleryActivity editor = edit(1);
        // Slider page 1 of my profile holds photo 1, as the id extra shows.
        assertEquals(1, editor.getIntent().getIntExtra("id", 0));
        editor.findViewById(R.id.fabRotateRight).performClick();
        Driver.waitUntil(() -> editor.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // The turn is applied on the server before saving: the served image is already 60 wide and
        // 80 high.
        assertEquals(60, served(1).getWidth());
        assertEquals(80, served(1).getHeight());
        editor.findViewById(R.id.fabSaveImage).performClick();
        MyProfileActivity back = Driver.follow(MyProfileActivity.class);
        assertEquals(1, back.getIntent().getIntExtra("media_id", 0));
        // Saving crops the server copy to a 60 x 60 square and returns to my profile with media_id
        // 1.
        assertEquals(60, served(1).getWidth());
        assertEquals(60, served(1).getHeight());
        Driver.waitUntil(() -> Driver.texts(back).contains("Image saved"));
    }

    @Test
    public void anOwnPhotoIsDeletedAfterTheConfirmation() throws Exception {
        EditImageGalleryActivity editor = edit(0);
        // Slider page 0 holds photo 2; it is removed only after the positive button of the
        // confirmation dialog is clicked.
        shadowOf(editor).clickMenuItem(R.id.action_photo_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MyProfileActivity back = Driver.follow(MyProfileActivity.class);
        assertNull(served(2));
        Driver.waitUntil(() -> Driver.texts(back).contains("The photo is deleted"));
    }

    @Test
    public void someoneElsesPhotoIsNotOpenedForEditing() {
        Driver.signIn("anna@example.com", "anna123");
        // Photo 3 is opened straight by intent while signed in as someone else, so the editor must
        // show the refusal and keep its buttons hidden.
        EditImageGalleryActivity editor = Driver.launch(new Intent(RuntimeEnvironment.getApplication(),
            EditImageGalleryActivity.class).putExtra("id", 3).putExtra("user_name", "Anna"));
        Driver.waitUntil(() -> Driver.texts(editor).contains("This photo doesn't exist"));
        assertFalse(editor.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
    }
}
