/*
 * Tests account settings reached from the home screen's toolbar menu. A changed e-mail or password
 * becomes the one that signs in, checked by calling the app's login API directly. Logout clears
 * the signed-in flag and the stored e-mail and marks account 1 offline on the server. menu() signs
 * in first, so each test starts from the home screen.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.selnorix.Driver;
import com.selnorix.application.database.SettingsDatabaseAdapter;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class AccountTest {
    /** Signs in as Anna and picks the item of the home screen's options menu. */
    private static void menu(int itemId) {
        Toolbar toolbar = (Toolbar) LoginTest.signIn("anna@example.com", "anna123").findViewById(com.selnorix.application.R.id.toolbar);
        // The item may not be in the toolbar menu right after sign-in, so this waits for it before
        // performing its action.
        Driver.waitUntil(() -> toolbar.getMenu().findItem(itemId) != null);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Whether the server takes these credentials, asked through the app's sign-in call. */
    private static boolean signsIn(String email, String password) {
        // The Boolean stays null until a callback runs, so the wait can tell no answer yet from a
        // refusal.
        final Boolean[] result = new Boolean[1];
        UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure(String[] errors) {
                result[0] = false;
            }
        });
        Driver.waitUntil(() -> result[0] != null);
        return result[0];
    }

    private static void waitForSaved(Activity screen) {
        // The expected text is looked up under the text_saved key, so the check follows the loaded
        // language pages.
        Driver.waitUntil(() -> Driver.texts(screen).contains(LanguagePages.getInstance().get("text_saved")));
    }

    @Test
    public void aChangedEmailIsTheOneToSignInWith() {
        menu(R.id.action_change_email);
        ChangeEmailActivity change = Driver.follow(ChangeEmailActivity.class);
        EditText email = (EditText) change.findViewById(R.id.email);
        // The form starts filled in with the current e-mail.
        assertEquals("anna@example.com", email.getText().toString());
        email.setText("anna@mail.example.com");
        change.findViewById(R.id.change_email_button).performClick();
        waitForSaved(change);

        // The old address must now fail and the new one succeed, each asked through the login
        // call.
        assertFalse(signsIn("anna@example.com", "anna123"));
        assertEquals(true, signsIn("anna@mail.example.com", "anna123"));
    }

    @Test
    public void aChangedPasswordIsTheOneToSignInWith() {
        menu(R.id.action_change_password);
        ChangePasswordActivity change = Driver.follow(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.password)).setText("anna456");
        ((EditText) change.findViewById(R.id.rePassword)).setText("anna456");
        change.findViewById(R.id.change_password_button).performClick();
        waitForSaved(change);

        assertFalse(signsIn("anna@example.com", "anna123"));
        assertEquals(true, signsIn("anna@example.com", "anna456"));
    }

    @Test
    public void logoutForgetsTheUserAndTheCredentialsAndGoesBackToSignIn() {
        menu(R.id.action_logout);
        // Logout passes through LogoutActivity, which leads on to the sign-in screen.
        Driver.follow(LogoutActivity.class);
        Driver.follow(LoginActivity.class);

        assertFalse(Settings.isUserLogin());
        // The stored e-mail setting is reset to an empty string.
        assertEquals("", new SettingsDatabaseAdapter().getByGid("email"));
        synchronized (ApiServer.class) {
            assertEquals("offline", ApiServer.state().account(1).field("online_status"));
        }
    }
}
