/*
 * Checks the app's start. The start screen shows the server's language 1 texts, and a failed init
 * leads to the error screen, whose refresh runs init again. A signed-in user skips the start
 * screen for MainActivity, which must remove every observer it adds to the three model singletons.
 */
package com.selnorix.dpokeke.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.application.AppErrorActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.MainMenu;
import com.selnorix.application.models.Settings;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppRunner.class)
public class StartTest {
    /**
     * Returns the server's text for the key in the given language, read under the ApiServer class
     * lock.
     */
    private static String page(int langId, String key) {
        synchronized (ApiServer.class) {
            return ApiServer.state().language(langId).pages.get(key);
        }
    }

    @Test
    public void appStartShowsTheServersTextsOnTheStartScreen() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        StartActivity start = Driver.launch(StartActivity.class);

        assertEquals(page(1, "btn_register"), ((Button) start.findViewById(R.id.sign_up)).getText().toString());
        // The sign-in label is shown in upper case, so the server's text is upper-cased before
        // comparing.
        assertEquals(page(1, "btn_login").toUpperCase(), ((TextView) start.findViewById(R.id.sign_in)).getText().toString());
        assertEquals(page(1, "btn_change_lang"), ((TextView) start.findViewById(R.id.language)).getText().toString());
    }

    @Test
    public void failedInitShowsTheErrorScreenWhoseRefreshRunsInitAgain() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        // With the server stopped, init fails and opens AppErrorActivity. Clearing the pages after
        // the restart means that pages present after the refresh prove init ran again.
        ApiServer.stop();
        ApplicationDating.getInstance().init();
        AppErrorActivity error = Driver.follow(AppErrorActivity.class);

        ApiServer.start();
        LanguagePages.getInstance().clear();
        error.findViewById(com.selnorix.application.R.id.btRefresh).performClick();
        Driver.follow(MainActivity.class);
        assertFalse(LanguagePages.getInstance().get().isEmpty());
    }

    @Test
    public void aSignedInUserGoesFromTheStartOnToTheMainScreenWhichLeavesNoObserverBehind() {
        Driver.signIn("anna@example.com", "anna123");
        // For a signed-in user StartActivity finishes in onCreate, so launch stops after create.
        // The observer counts are taken after that.
        assertTrue(Driver.launch(StartActivity.class).isFinishing());
        int[] observers = {LanguagePages.getInstance().countObservers(), MainMenu.getInstance().countObservers(),
            Settings.getInstance().countObservers()};

        Intent next = Driver.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start, resume and visible, and then the activity is paused, stopped
        // and destroyed. Equal counts for all three singletons mean every observer MainActivity
        // added was removed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        main.pause().stop().destroy();
        assertArrayEquals(observers, new int[] {LanguagePages.getInstance().countObservers(),
            MainMenu.getInstance().countObservers(), Settings.getInstance().countObservers()});
    }
}
