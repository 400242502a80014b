/*
 * Tests the avatar flow with native graphics: a PNG picked from the gallery becomes account 1's
 * logo, then the editor turns it and crops it to a centred square, each step checked on the image
 * the server serves over HTTP. The second test stores a TIFF avatar straight into server state,
 * which the device can't show, and checks that saving still crops it on the server and hides the
 * editor's progress view. avatar() reads the logo field under the server lock, then downloads the
 * file outside it.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.State;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest {
    /**
     * Colours as ARGB ints, the form BufferedImage.getRGB returns for opaque pixels.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    /** Anna's avatar as the server serves it. */
    private static BufferedImage avatar() throws Exception {
        String logo;
        synchronized (ApiServer.class) {
            logo = ApiServer.state().account(1).field("logo");
        }
        // The download goes through the server's HTTP URL, outside the lock.
        try (InputStream in = new URL(ApiServer.url("uploads/" + logo)).openStream()) {
            return ImageIO.read(in);
        }
    }

    /** Taps the profile's logo and the option at this place of the avatar dialog. */
    private static void avatarOption(RecyclerView rows, int option) {
        // Position 0 is the profile card; the option is its list position in the avatar dialog, 1
        // leading to the gallery pick and 2 to the editor in these tests.
        Social.row(rows, 0).findViewById(R.id.user_logo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    @Test
    public void anAvatarFromTheGalleryIsServedAndTheEditorTurnsAndCropsItOnTheServer() throws Exception {
        // 40 x 20: the left half red, the right half blue
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // Pixels with x below 20 are red, giving two halves whose colours trace the turn and the
        // crop.
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, x < 20 ? RED : BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        RecyclerView rows = MyProfileTest.myProfile();
        Activity profile = (Activity) rows.getContext();
        avatarOption(rows, 1);
        // The gallery pick intent is answered with a content URI registered to return the PNG
        // bytes.
        Intent pick = Driver.nextStarted();
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The logo field fills once the upload is saved; the profile's location must still read
        // New York, USA.
        Driver.waitUntil(() -> !MyProfileTest.anna().field("logo").isEmpty());
        assertEquals("New York, USA", MyProfileTest.anna().field("location"));
        assertEquals(40, avatar().getWidth());

        // Waits until the profile's progress view is gone before opening the dialog again.
        Driver.waitUntil(() -> ((View) rows.getParent()).findViewById(R.id.progress).getVisibility() == View.GONE);
        avatarOption(rows, 2);
        EditPhotoActivity edit = Driver.follow(EditPhotoActivity.class);
        Driver.waitUntil(() -> edit.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.fabRotateRight).performClick();
        // A right quarter turn makes the 40 x 20 image 20 x 40 with the red left half on top, so
        // pixel (10, 5) is red and (10, 35) blue.
        Driver.waitUntil(() -> ((CropImageView) edit.findViewById(R.id.avatarImageView)).getRotatedDegrees() == 90);
        // turned right: 20 x 40, red on top
        BufferedImage turned = avatar();
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(RED, turned.getRGB(10, 5));
        assertEquals(BLUE, turned.getRGB(10, 35));

        // the centred square: its upper half red, its lower half blue
        edit.findViewById(R.id.fabSaveImage).performClick();
        Driver.follow(MyProfileActivity.class);
        BufferedImage cropped = avatar();
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        assertEquals(RED, cropped.getRGB(10, 5));
        assertEquals(BLUE, cropped.getRGB(10, 15));
    }

    @Test
    public void anAvatarThatTheDeviceCannotShowIsCroppedOnTheServerAndTheEditorIsFreedAgain() throws Exception {
        // TIFF: the server reads it, the device does not
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // A blank 40 x 20 TIFF is stored as an upload and set as account 1's logo, using the file
        // name after the last slash of the returned URL.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "tiff", tiff);
        synchronized (ApiServer.class) {
            String url = ApiServer.state().store(new State.Upload("a.tiff", "image/tiff", tiff.toByteArray()));
            ApiServer.state().account(1).fields.put("logo", url.substring(url.lastIndexOf('/') + 1));
        }
        avatarOption(MyProfileTest.myProfile(), 2);
        EditPhotoActivity edit = Driver.follow(EditPhotoActivity.class);
        Driver.waitUntil(() -> edit.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.fabSaveImage).performClick();
        // Waits until the served avatar is 1 pixel wide after saving.
        Driver.waitUntil(() -> avatar().getWidth() == 1);
        // The editor's progress view must be hidden again after saving an image the device could
        // not show.
        Driver.waitUntil(() -> edit.findViewById(R.id.progress).getVisibility() == View.GONE);
    }
}
