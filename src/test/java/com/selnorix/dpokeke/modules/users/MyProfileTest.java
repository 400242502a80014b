/*
 * Exercises anna's own profile screen. myProfile signs her in, opens the profile from the drawer
 * and waits for its 14 rows. Each test then taps a row's button, drives the editor, dialog or
 * picker it opens, and checks the result in the server state. Here, server state is read and
 * changed inside blocks synchronized on ApiServer. anna() gives account 1, the account these tests
 * sign in as, and annasPhotos counts her photos on the server.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ViewFlipper;

import com.selnorix.Driver;
import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.UserTypes;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.Account;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.MediaEndpoints;
import com.selnorix.server.ProfileEndpoints;
import com.selnorix.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(AppRunner.class)
public class MyProfileTest {
    /** Signs anna in and opens her profile from the drawer; gives its list once loaded. */
    public static RecyclerView myProfile() {
        Driver.signIn("anna@example.com", "anna123");
        RecyclerView rows = (RecyclerView) Social.drawer(R.id.nav_profile, MyProfileActivity.class).findViewById(R.id.container);
        // Callers index rows by fixed positions, so they depend on the list being complete at 14
        // rows.
        Driver.waitUntil(() -> rows.getAdapter().getItemCount() == 14);
        return rows;
    }

    static Account anna() {
        // The returned account is the live server object, so callers read its fields again inside
        // their own lock on ApiServer.
        synchronized (ApiServer.class) {
            return ApiServer.state().account(1);
        }
    }

    /** Picks a spinner's item once its list holds that text there. */
    private static void pick(Spinner spinner, int position, String text) {
        // Visibility, size and item text are checked together, so the spinner is set only once the
        // expected entry stands at that position. For example, index 2 must read "Germany" before
        // the country spinner is set.
        Callable<Boolean> loaded = () -> spinner.getVisibility() == View.VISIBLE && spinner.getCount() > position
            && text.equals(spinner.getAdapter().getItem(position));
        Driver.waitUntil(loaded);
        spinner.setSelection(position);
    }

    @Test
    public void thePersonalDataNeedANicknameOfFiveAndAreSavedWithThePlaceChosen() {
        // Row 1 holds the edit button of the personal-data section.
        Social.row(myProfile(), 1).findViewById(R.id.bt_edit).performClick();
        EditActivity edit = Driver.follow(EditActivity.class);
        EditText nickname = (EditText) edit.findViewById(R.id.username);
        // "Ann" has three characters, fewer than the five a nickname needs, so saving shows
        // "error_username" and the editor stays open.
        nickname.setText("Ann");
        edit.findViewById(R.id.bt_save).performClick();
        Driver.waitUntil(() -> Driver.texts(edit).contains(LanguagePages.getInstance().get("error_username")));

        // Country, region and city are picked in that order, and each waits until its own list
        // shows the expected entry.
        pick((Spinner) edit.findViewById(R.id.spCountry), 2, "Germany");
        pick((Spinner) edit.findViewById(R.id.spRegion), 2, "Bavaria");
        pick((Spinner) edit.findViewById(R.id.spCity), 1, "Munich");
        Driver.waitUntil(() -> true);
        nickname.setText("Annabel");
        // the looking-for buttons share the row, so each can be seen and tapped
        RadioGroup lookingFor = (RadioGroup) edit.findViewById(R.id.looking_for);
        // The buttons are tapped only after both exist and the second has been laid out with a
        // width.
        Driver.waitUntil(() -> lookingFor.getChildCount() == 2 && lookingFor.getChildAt(1).getWidth() > 0);
        lookingFor.findViewWithTag("female").performClick();
        edit.findViewById(R.id.bt_save).performClick();
        Driver.follow(MyProfileActivity.class);
        Account anna = anna();
        synchronized (ApiServer.class) {
            assertEquals("Annabel female", anna.field("nickname") + " " + anna.field("looking_user_type"));
            // The picked country is stored as the code "DE", the region and city as "4" and "5",
            // and the location text runs from city to region to country.
            assertEquals(Arrays.asList("DE", "4", "5"), Arrays.asList(anna.field("id_country"), anna.field("id_region"), anna.field("id_city")));
            assertEquals("Munich, Bavaria, Germany", anna.field("location"));
        }
    }

    @Test
    public void theEditScreenTurnedLetsGoOfWhatItObservedAndAnEmptiedAgeStaysAsItWas() {
        Social.row(myProfile(), 1).findViewById(R.id.bt_edit).performClick();
        EditActivity edit = Driver.follow(EditActivity.class);
        // The observer counts of the two shared models are taken before the editor is recreated.
        // They must match afterwards, so the old editor must let go of what it observed when the
        // new one registers.
        int types = UserTypes.getInstance().countObservers();
        int users = AuthUser.getInstance().countObservers();
        // turning the device makes the screen again
        edit.recreate();
        // recreate swaps the activity later, so the test waits until Base reports a different
        // instance.
        Driver.waitUntil(() -> Base.getInstance().getActivity() != edit);
        EditActivity turned = (EditActivity) Base.getInstance().getActivity();
        assertEquals(types, UserTypes.getInstance().countObservers());
        assertEquals(users, AuthUser.getInstance().countObservers());

        ((EditText) turned.findViewById(R.id.username)).setText("Annabel");
        ((EditText) turned.findViewById(R.id.etAgeTo)).setText("");
        // The maximum age was emptied, yet the server still holds 25 and 40, so an empty age field
        // keeps its previous value.
        turned.findViewById(R.id.bt_save).performClick();
        Driver.follow(MyProfileActivity.class);
        synchronized (ApiServer.class) {
            assertEquals("25 40", anna().field("age_min") + " " + anna().field("age_max"));
        }
    }

    @Test
    public void aSectionsEditorSavesEachFieldsCodeAndTheProfileShowsTheSavedValues() {
        // the edit button of the second section, after its three fields
        Social.row(myProfile(), 12).findViewById(R.id.bt_edit).performClick();
        EditActivity edit = Driver.follow(EditActivity.class);
        // The tapped row opens the editor for the section coded "lifestyle". Its four rows are
        // three fields and the save row.
        assertEquals("lifestyle", edit.getIntent().getStringExtra("sectionCode"));
        RecyclerView fields = (RecyclerView) edit.findViewById(R.id.sections);
        Driver.waitUntil(() -> fields.getAdapter().getItemCount() == 4);

        ((Spinner) Social.row(fields, 0).findViewById(R.id.select)).setSelection(2);
        Social.row(fields, 1).findViewById(R.id.multiselect).performClick();
        Driver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog interests = (AlertDialog) ShadowDialog.getLatestDialog();
        interests.getListView().performItemClick(null, 1, 1);
        interests.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Switch) Social.row(fields, 2).findViewById(R.id.checkbox)).setChecked(true);
        Driver.waitUntil(() -> true);
        Social.row(fields, 3).findViewById(R.id.save).performClick();

        RecyclerView shown = (RecyclerView) Driver.follow(MyProfileActivity.class).findViewById(R.id.container);
        Driver.waitUntil(() -> shown.getAdapter().getItemCount() == 14);
        assertEquals("160-180 cm", ProfileTest.text(shown, 9, R.id.tv_value));
        assertEquals("Sports", ProfileTest.text(shown, 10, R.id.tv_value));
        assertEquals("Yes", ProfileTest.text(shown, 11, R.id.tv_value));
    }

    @Test
    public void activationListsWhatIsMissingAndEachOptionOpensItsEditor() {
        // anna without a region, and with no photo
        synchronized (ApiServer.class) {
            // Removing id_region before the profile loads makes the location count as missing.
            // With no photo, that gives exactly two options.
            ApiServer.state().account(1).fields.remove("id_region");
        }
        Social.row(myProfile(), 0).findViewById(R.id.activate_user).performClick();
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        LanguagePages pages = LanguagePages.getInstance();
        assertEquals(2, options.getAdapter().getCount());
        assertEquals(pages.get("field_location"), options.getAdapter().getItem(0));
        assertEquals(pages.get("field_logo"), options.getAdapter().getItem(1));
        // Choosing the location option starts the editor with focus_on set to "location".
        options.performItemClick(null, 0, 0);
        Intent edit = Driver.nextStarted();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("location", edit.getStringExtra("focus_on"));
    }

    @Test
    public void activationInSearchIsAPaidService() {
        synchronized (ApiServer.class) {
            State state = ApiServer.state();
            String url = state.store(new State.Upload("a.png", "image/png", new byte[] {1}));
            // Gives anna a stored photo: the part of the upload's URL after its last '/' becomes
            // her logo field.
            state.account(1).fields.put("logo", url.substring(url.lastIndexOf('/') + 1));
        }
        RecyclerView rows = myProfile();
        View activate = Social.row(rows, 0).findViewById(R.id.activate_user);
        activate.performClick();
        // unpaid: the service's payment screen opens, nothing is activated
        com.selnorix.dpokeke.modules.services.PaymentActivity payment =
                Driver.follow(com.selnorix.dpokeke.modules.services.PaymentActivity.class);
        // The payment screen is opened for the "user_activate_in_search" service, and the activate
        // button stays visible.
        assertEquals("user_activate_in_search", payment.getIntent().getStringExtra("service_gid"));
        assertEquals(View.VISIBLE, activate.getVisibility());

        synchronized (ApiServer.class) {
            // Marking the service as paid for user 1 lets the second tap activate her. The button
            // hides, AuthUser reports activity, and the server field "activity" becomes "1".
            ApiServer.state().part(ProfileEndpoints.Activations.class).paid.put(1, 1);
        }
        activate.performClick();
        Driver.waitUntil(() -> activate.getVisibility() == View.GONE);
        assertTrue(AuthUser.getInstance().getActivity());
        synchronized (ApiServer.class) {
            assertEquals("1", anna().field("activity"));
        }
    }

    private static long annasPhotos() {
        synchronized (ApiServer.class) {
            // Counts only the server photos whose user_id is 1.
            return MediaEndpoints.photos(ApiServer.state()).stream().filter(photo -> photo.user_id == 1).count();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUploadedPhotoIsAddedToTheGalleryAndTheProfileShowsIt() throws Exception {
        RecyclerView rows = myProfile();
        Activity profile = (Activity) rows.getContext();
        ViewFlipper slider = (ViewFlipper) Social.row(rows, 2).findViewById(R.id.slider_flipper);
        long photos = annasPhotos();
        // The slider holds one child per photo anna has on the server.
        Driver.waitUntil(() -> slider.getChildCount() == photos);
        // Row 3's edit button starts a picker intent. The test answers it by registering a 30 by
        // 20 PNG under a content URI and returning that URI as the result.
        Social.row(rows, 3).findViewById(R.id.bt_edit).performClick();
        Intent pick = Driver.nextStarted();
        Uri picked = Uri.parse("content://media/external/images/2");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // After the upload, a new profile screen replaces the old one. The server count grows by
        // one and the new slider shows photos + 1 children.
        Driver.waitUntil(() -> Base.getInstance().getActivity() != profile);
        assertEquals(photos + 1, annasPhotos());
        RecyclerView shown = (RecyclerView) Base.getInstance().getActivity().findViewById(R.id.container);
        Driver.waitUntil(() -> shown.getAdapter().getItemCount() == 14);
        ViewFlipper grown = (ViewFlipper) Social.row(shown, 2).findViewById(R.id.slider_flipper);
        Driver.waitUntil(() -> grown.getChildCount() == photos + 1);
    }
}
