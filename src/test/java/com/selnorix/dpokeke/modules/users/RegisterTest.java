/*
 * Drives registration from the start screen. register opens sign-up, picks "female", fills the
 * email and password, submits, and returns the screen for later checks. The tests cover a sign-up
 * that signs in at once, one where the server asks for a confirmation code before the home screen,
 * and one the server refuses.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.selnorix.Driver;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.application.StartActivity;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.UsersEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class RegisterTest {
    /** Opens registration from the start screen's "sign up", picks "woman" and submits. */
    private static RegisterActivity register(String email, String password) {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        Driver.launch(StartActivity.class).findViewById(R.id.sign_up).performClick();
        RegisterActivity register = Driver.follow(RegisterActivity.class);
        ((RadioGroup) register.findViewById(R.id.user_type)).findViewWithTag("female").performClick();
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        register.findViewById(R.id.register_button).performClick();
        return register;
    }

    @Test
    public void registrationCreatesTheAccountAndSignsItIn() {
        register("dora@example.com", "dora123");
        // Sign-in happens asynchronously, so the test waits for it. Then the stored user must hold
        // the email and the "female" type, and the server the password as typed.
        Driver.waitUntil(() -> Settings.isUserLogin());
        assertEquals("dora@example.com", AuthUser.getInstance().load().getEmail());
        assertEquals("female", AuthUser.getInstance().getUserType().getCode());
        synchronized (ApiServer.class) {
            assertEquals("dora123", ApiServer.state().accountByEmail("dora@example.com").password);
        }
    }

    @Test
    public void aRegistrationThatAsksForACodeGoesOnToConfirmThenHome() {
        synchronized (ApiServer.class) {
            // With confirmRegistration on, the server asks for a code instead of finishing the
            // sign-up.
            ApiServer.state().part(UsersEndpoints.Users.class).confirmRegistration = true;
        }
        register("dora@example.com", "dora123");
        ConfirmActivity confirm = Driver.follow(ConfirmActivity.class);
        String code;
        synchronized (ApiServer.class) {
            // The test reads the code stored under key 4 and types it into the confirm screen.
            code = ApiServer.state().part(UsersEndpoints.Users.class).confirmCodes.get(4);
        }
        ((EditText) confirm.findViewById(R.id.code)).setText(code);
        confirm.findViewById(R.id.confirm_button).performClick();
        Driver.follow(MainActivity.class);
        synchronized (ApiServer.class) {
            // Confirming uses up the code, leaving confirmCodes empty.
            assertEquals(0, ApiServer.state().part(UsersEndpoints.Users.class).confirmCodes.size());
        }
    }

    @Test
    public void aRefusedRegistrationShowsTheServersErrorsAndStays() {
        // anna's email is taken, so the server's error text shows, no screen starts, and the
        // server still holds 3 users.
        RegisterActivity register = register("anna@example.com", "abc");
        Driver.waitUntil(() -> Driver.texts(register).toString().contains("This email is already registered"));
        assertNull(Driver.nextStarted());
        synchronized (ApiServer.class) {
            assertEquals(3, ApiServer.state().users.size());
        }
    }
}
