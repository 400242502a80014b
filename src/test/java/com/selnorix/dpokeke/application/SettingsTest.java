/*
 * Checks the settings screen that a signed-in user opens from the drawer. Its six rows must carry
 * the language pages' texts in a fixed order, and each must start its screen. Feedback must offer
 * a chooser of email apps, and picking Russian must change the texts, the locale and the start
 * screen. The settings helper waits until row 5 is laid out, so rows 0 to 5 can be read directly.
 */
package com.selnorix.dpokeke.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.users.ChangeEmailActivity;
import com.selnorix.dpokeke.modules.users.ChangePasswordActivity;
import com.selnorix.dpokeke.modules.users.LoginTest;
import com.selnorix.dpokeke.modules.users.LogoutActivity;
import com.selnorix.dpokeke.modules.users.MyProfileActivity;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(AppRunner.class)
public class SettingsTest {
    /** Signs in and opens the settings from the drawer. */
    private static RecyclerView settings() {
        MainActivity main = LoginTest.signIn("anna@example.com", "anna123");
        ((NavigationView) main.findViewById(com.selnorix.application.R.id.nav_view)).getMenu()
            .performIdentifierAction(R.id.nav_settings, 0);
        // Position 5 being laid out means all six rows have view holders.
        RecyclerView rows = (RecyclerView) Driver.follow(SettingsActivity.class).findViewById(R.id.container);
        Driver.waitUntil(() -> rows.findViewHolderForAdapterPosition(5) != null);
        return rows;
    }

    @Test
    public void theSettingsRowsOpenTheirScreensInTheirOrder() {
        RecyclerView rows = settings();
        LanguagePages pages = LanguagePages.getInstance();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString());
        }
        assertEquals(Arrays.asList(pages.get("page_my_profile"), pages.get("btn_change_email"), pages.get("btn_change_password"),
            pages.get("btn_change_lang"), pages.get("text_feedback"), pages.get("btn_logout")), names);

        Class<?>[] screens = {MyProfileActivity.class, ChangeEmailActivity.class, ChangePasswordActivity.class,
            LanguageActivity.class, FeedbackActivity.class, LogoutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Each click only records a started intent, and the settings screen stays in front.
            // nextStarted removes that intent, so each assertion sees the intent from its own
            // click.
            rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.settings_box).performClick();
            assertEquals(screens[i].getName(), Driver.nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackOffersTheEmailAppsAMessageWithTheDevice() {
        // Row 4 is the feedback row. Its send button starts an ACTION_CHOOSER that wraps the email
        // intent.
        settings().findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.settings_box).performClick();
        Driver.follow(FeedbackActivity.class).findViewById(R.id.sendMsgBtn).performClick();

        Intent chooser = Driver.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(LanguagePages.getInstance().get("action_send_email"), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The email goes to feedback@localhost, and its body must include a "Device: " line.
        assertEquals("feedback@localhost", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device: "));
    }

    @Test
    public void pickingALanguageRetextsTheScreens() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        // StartActivity is launched directly, after the language pages have loaded, and its
        // language link opens LanguageActivity.
        Driver.launch(StartActivity.class).findViewById(R.id.language).performClick();
        LanguageActivity languages = Driver.follow(LanguageActivity.class);
        RecyclerView rows = (RecyclerView) languages.findViewById(R.id.container);
        Driver.waitUntil(() -> rows.findViewHolderForAdapterPosition(1) != null);
        // Of the two language rows laid out, only the one named Русский is clicked.
        for (int i = 0; i < 2; i++) {
            if (((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.language_name)).getText().toString().equals("Русский")) {
                rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.language_item).performClick();
            }
        }
        String russian;
        synchronized (ApiServer.class) {
            // The server's text for language 2 is what the app's pages must hold after the switch.
            // The default locale must also become ru.
            russian = ApiServer.state().language(2).pages.get("btn_register");
        }
        Driver.waitUntil(() -> russian.equals(LanguagePages.getInstance().get("btn_register")));
        assertEquals("ru", Locale.getDefault().getLanguage());

        // Leaving the language screen starts StartActivity again, which must show the Russian
        // register text.
        languages.onBackPressed();
        StartActivity start = Driver.follow(StartActivity.class);
        assertEquals(russian, ((TextView) start.findViewById(R.id.sign_up)).getText().toString());
    }
}
