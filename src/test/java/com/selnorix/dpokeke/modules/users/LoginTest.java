/*
 * Drives the login flow end to end against the in-process server. submit fills the email and
 * password fields and clicks the sign-in button. signIn reaches the login screen through the start
 * screen and returns the home screen that follows, and other tests reuse it. The tests cover a
 * successful sign-in, the field checks that stop a submit before any screen starts, and a wrong
 * password that leaves nobody signed in.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selnorix.Driver;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.application.StartActivity;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class LoginTest {
    /** Types the credentials into the login screen and presses its button. */
    static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Signs in through the login screen, as the start screen's "sign in" reaches it; gives the home screen. */
    public static MainActivity signIn(String email, String password) {
        // Waits for the language pages to load first, because the asserted error texts are read
        // from them.
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        Driver.launch(StartActivity.class).findViewById(R.id.sign_in).performClick();
        // The follows must come in this order: the start screen's button starts the login screen,
        // and the home screen starts only once the credentials are accepted.
        submit(Driver.follow(LoginActivity.class), email, password);
        return Driver.follow(MainActivity.class);
    }

    @Test
    public void signInFromTheStartScreenOpensTheHomeScreenAsThatUser() {
        signIn("boris@example.com", "boris123");
        assertTrue(Settings.isUserLogin());
        // The test expects boris to be account 2, so the stored user must carry that id after
        // sign-in.
        assertEquals(2, AuthUser.getInstance().load().getId());

        // a signed-in user who comes back to sign in goes straight on
        Driver.launch(LoginActivity.class);
        // Launching the login screen while signed in starts the home screen; nextStarted gives
        // that intent.
        assertEquals(MainActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFieldChecksStopTheSignInAndBothEmptyOpenRegistration() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        LoginActivity login = Driver.launch(LoginActivity.class);
        EditText email = (EditText) login.findViewById(R.id.email);
        EditText password = (EditText) login.findViewById(R.id.password);

        // An email without "@" fails the email check and shows the localized "error_invalid_email"
        // text.
        submit(login, "anna.example.com", "anna123");
        assertEquals(LanguagePages.getInstance().get("error_invalid_email"), String.valueOf(email.getError()));
        // The email now passes and its error clears, but the four-character password fails with
        // the app's string resource. A null from nextStarted means neither attempt started a
        // screen.
        submit(login, "anna@example.com", "anna");
        assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(password.getError()));
        assertNull(email.getError());
        assertNull(Driver.nextStarted());

        // With both fields empty, the button opens registration instead of reporting field errors.
        submit(login, "", "");
        Driver.follow(RegisterActivity.class);
    }

    @Test
    public void wrongCredentialsShowTheServersErrorAndSignNobodyIn() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        LoginActivity login = Driver.launch(LoginActivity.class);
        submit(login, "anna@example.com", "wrong-password");
        // The server's refusal shows up as the "error_login" text somewhere on the login screen.
        Driver.waitUntil(() -> Driver.texts(login).contains(LanguagePages.getInstance().get("error_login")));
        assertTrue(!Settings.isUserLogin());
        assertNull(Driver.nextStarted());
    }
}
