/*
 * Exercises the file-upload flow end to end against the in-process ApiServer. A sender picks a
 * file from the Download folder through OpenFileDialog, the server records it, and the receiver
 * sees a drawer counter, a list row and a preview. downloadsForAnna prepares storage and the
 * dialog for the first two tests, and find is a depth-first view search used on dialog windows.
 * Every read of server state here is done under a lock on ApiServer.class. The last test sends
 * through a profile's send-file menu, with the gallery pick answered by a faked content resolver.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.FileUploadsEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(AppRunner.class)
public class UploadsTest {
    /** Boris, on his uploads screen, opens the file dialog for Anna (as a profile does) and goes into Download. */
    private static ListView downloadsForAnna() throws Exception {
        // Marks external storage as mounted so the public Downloads folder can be created and
        // written in the test environment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Writes a .png, which the dialog accepts, and an .exe, which it refuses. Each file's
        // content is just its own name, since only names and extensions matter to these tests.
        for (String name : new String[] {"a-photo.png", "b-tool.exe"}) {
            try (FileOutputStream out = new FileOutputStream(new File(downloads, name))) {
                out.write(name.getBytes());
            }
        }
        UploadsActivity uploads = NearestUsersTest.drawer(LoginTest.signIn("boris@example.com", "boris123"), R.id.nav_uploads, UploadsActivity.class);
        OpenFileDialog dialog = new OpenFileDialog(uploads, uploads, 1);
        // The dialog's allowed extensions are set after construction. Waiting until they are
        // non-null makes every later click run against the loaded list.
        Driver.waitUntil(() -> dialog.allowedExtensions != null);
        // Finds the first ListView in the dialog's window with the depth-first search below.
        ListView files = find(dialog.dialog.getWindow().getDecorView(), ListView.class);
        // Position 3 of the first listing is treated as the Download folder. Callers then rely on
        // the .png being at position 0 and the .exe at position 1 of the returned list.
        files.performItemClick(null, 3, 0);
        return files;
    }

    /**
     * Depth-first, with children in index order. Returns the view itself if it matches and null if
     * no view of that type is found. A leaf fails the instanceof check, so the loop runs zero
     * times for it.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aFileSentFromTheDialogIsCountedAndListedForItsReceiverWhoPreviewsIt() throws Exception {
        // The toast is the only sign the upload finished, so the test waits for it before
        // switching to the receiver.
        downloadsForAnna().performItemClick(null, 0, 0);
        Driver.waitUntil(() -> "The file is sent to Anna".equals(ShadowToast.getTextOfLatestToast()));

        Driver.signIn("anna@example.com", "anna123");
        MainActivity main = Driver.launch(MainActivity.class);
        NavigationView drawer = (NavigationView) main.findViewById(com.selnorix.application.R.id.nav_view);
        // The uploads item's action view is a ViewGroup whose first child holds the count. It is
        // waited for because the count comes from a later server call.
        TextView counter = (TextView) ((ViewGroup) MenuItemCompat.getActionView(drawer.getMenu().findItem(R.id.nav_uploads))).getChildAt(0);
        Driver.waitUntil(() -> "1".equals(counter.getText().toString()));
        UploadsActivity uploads = NearestUsersTest.drawer(main, R.id.nav_uploads, UploadsActivity.class);
        RecyclerView received = (RecyclerView) uploads.findViewById(R.id.uploads_list);
        // The wait needs a bound holder, since findViewHolderForAdapterPosition gives null until
        // layout. It also needs an adapter count of 1 + 1: position 0 is the single upload and
        // there is one further item.
        Driver.waitUntil(() -> received.findViewHolderForAdapterPosition(0) != null && received.getAdapter().getItemCount() == 1 + 1);
        View row = received.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Boris", ((TextView) row.findViewById(R.id.upload_user_name)).getText().toString());
        assertEquals("a-photo.png", ((TextView) row.findViewById(R.id.upload_file_name)).getText().toString());
        // The preview is checked as the latest dialog still showing.
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFileOfARefusedExtensionIsNotSent() throws Exception {
        // Position 1 is the .exe. The refusal text comes from the language pages, so the expected
        // toast is looked up by its key.
        downloadsForAnna().performItemClick(null, 1, 0);
        assertEquals(LanguagePages.getInstance().get("error_not_allowed_format"), ShadowToast.getTextOfLatestToast());
        // The server's sent list must stay empty, which shows the refusal happens before any
        // upload request.
        synchronized (ApiServer.class) {
            assertTrue(ApiServer.state().part(FileUploadsEndpoints.Uploads.class).sent.isEmpty());
        }
    }

    @Test
    public void anImageFromTheGalleryOfAProfilesSendFileIsSentToThatUser() {
        Driver.signIn("boris@example.com", "boris123");
        // Profile 1 is the receiver. Its send-file action shows a source chooser, and the first
        // entry starts the gallery pick.
        ProfileActivity profile = Social.profile(1);
        Social.menu(profile, R.id.action_send_file);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        // Keeps the started pick intent, which is needed to hand back its result.
        Intent pick = Driver.nextStarted();
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // the picked image's name, as the gallery tells it
        shadowOf(profile.getContentResolver()).setCursor(picked, new BaseCursor() {
            // Because moveToFirst always succeeds and getString ignores its column, any column the
            // app reads yields the same file name.
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "beach.jpg";
            }

            @Override
            public void close() {
            }
        });
        // The three bytes are the body the app reads for the picked Uri; their values are not
        // checked.
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Handing back RESULT_OK with the picked Uri as data is what lets the app go on with the
        // send.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Driver.waitUntil(() -> "The file is sent to Anna".equals(ShadowToast.getTextOfLatestToast()));
        // The chooser dialog must be gone once the file is sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        synchronized (ApiServer.class) {
            FileUploadsEndpoints.Sent sent = ApiServer.state().part(FileUploadsEndpoints.Uploads.class).sent.get(0);
            // The record holds sender id 2, receiver id 1 and the name from the cursor, not from
            // the Uri.
            assertEquals(Arrays.asList(2, 1, "beach.jpg"), Arrays.asList(sent.from, sent.to, sent.fileName));
        }
    }
}
