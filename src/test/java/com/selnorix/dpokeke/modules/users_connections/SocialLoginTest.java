/*
 * Drives sign-in through the social box on the start and login screens, for both Facebook and
 * Google, against the fake ApiServer. facebookLogin clicks the button and returns the SDK login
 * intent. facebookSignedIn then answers that intent with a token result built by reflection; other
 * tests instead run the SDK screen itself or send back a cancel. Google is either cancelled
 * through an activity result or answered by calling the fragment's private handler. Outcomes are
 * read from the progress view, the next started screen, Settings.isUserLogin and the values in
 * SettingsDatabaseAdapter.
 */
package com.selnorix.dpokeke.modules.users_connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.selnorix.Driver;
import com.selnorix.api.ApiClient;
import com.selnorix.application.Base;
import com.selnorix.application.database.SettingsDatabaseAdapter;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.application.StartActivity;
import com.selnorix.dpokeke.modules.users.LoginActivity;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.UsersConnectionsEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

@RunWith(AppRunner.class)
public class SocialLoginTest {
    /**
     * The Facebook user id that the fake server links to account 1, as the linked-user test
     * asserts.
     */
    private static final String FACEBOOK_ANNA = "1000000001";

    @Before
    public void appStarted() {
        // Screens and error texts are built from the language pages, so an empty map means the app
        // has not finished starting.
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
    }

    /** The screen with its social box loaded. */
    private static <T extends Activity> T withSocialBox(Class<T> screen) {
        T activity = Driver.launch(screen);
        // The social box is added after launch, so the presence of its Facebook button is the sign
        // that it is ready.
        Driver.waitUntil(() -> activity.findViewById(R.id.facebook_sign_in) != null);
        return activity;
    }

    /** Presses the Facebook button; gives the SDK's login screen that it starts. */
    private static Intent facebookLogin(Activity host) {
        host.findViewById(R.id.facebook_sign_in).performClick();
        // The button starts the SDK screen for a result, and that intent is kept so a reply can be
        // sent back to it. The same start is also taken through Driver.nextStarted before tests
        // check that nothing else was started.
        Intent login = shadowOf(host).getNextStartedActivityForResult().intent;
        Driver.nextStarted();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    /** Hands back the SDK's login screen's result for a signed-in Facebook user, as that screen returns it. */
    private static void facebookSignedIn(Activity host, Intent login, String userId) throws Exception {
        // Reaches LoginClient's Request and Result classes by their binary names. This builds the
        // result object that the SDK's own screen would return.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request, AccessToken.class);
        tokenResult.setAccessible(true);
        // The token is valid for one hour (3600000 ms) from now and carries only the email
        // permission. Its user id is the one the app sends on to the server.
        AccessToken token = new AccessToken("fb-token", "100000000000000", userId, Arrays.asList("email"), null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), new Date());
        // The result is put under the key the SDK reads. It is built from the request the login
        // intent carried, so the SDK can match it to the pending login.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable)
                tokenResult.invoke(null, login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), token));
        shadowOf(host).receiveResult(login, Activity.RESULT_OK, data);
    }

    private static boolean progressShown(Activity activity) {
        // True only while the progress view is visible. It is shown when an attempt starts and
        // hidden when the attempt ends.
        return activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theStartAndLoginScreensShowTheSocialBox() {
        // Both screens must host the same SocialLoginFragment with its Google button shown.
        for (Class<? extends Activity> screen : Arrays.asList(StartActivity.class, LoginActivity.class)) {
            Activity activity = withSocialBox(screen);
            Fragment box = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.social_box);
            assertTrue(box instanceof SocialLoginFragment);
            assertTrue(activity.findViewById(R.id.social_box).isShown());
            assertTrue(activity.findViewById(R.id.google_sign_in).isShown());
        }
    }

    @Test
    public void facebookThatCannotBeReachedEndsTheAttemptSignedOut() {
        LoginActivity login = withSocialBox(LoginActivity.class);
        Intent intent = facebookLogin(login);
        // The progress view appears as soon as the SDK screen is started.
        assertTrue(progressShown(login));

        // The SDK's own login screen, with no Facebook app or service to reach, finishes with no login.
        FacebookActivity facebook = Driver.launch(intent);
        Driver.waitUntil(facebook::isFinishing);
        shadowOf(login).receiveResult(intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        Driver.waitUntil(() -> !progressShown(login));
        // After a failed attempt no screen follows and the user stays signed out.
        assertNull(Driver.nextStarted());
        assertTrue(!Settings.isUserLogin());
    }

    @Test
    public void facebooksAnswerToAScreenTurnedMeanwhileLeavesItOnTheLoginScreen() {
        LoginActivity login = withSocialBox(LoginActivity.class);
        Intent intent = facebookLogin(login);
        // Recreating the screen replaces the activity before Facebook answers. The wait holds
        // until Base reports the new instance, which then receives the cancelled result.
        login.recreate();
        Driver.waitUntil(() -> Base.getInstance().getActivity() != login);
        Activity turned = Base.getInstance().getActivity();
        shadowOf(turned).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The new instance must rebuild its social box and stay on the login screen.
        Driver.waitUntil(() -> turned.findViewById(R.id.facebook_sign_in) != null);
        assertNull(Driver.nextStarted());
        assertTrue(!Settings.isUserLogin());
    }

    @Test
    public void aLinkedFacebookUserIsSignedInAndTheLinkIsStored() throws Exception {
        StartActivity start = withSocialBox(StartActivity.class);
        facebookSignedIn(start, facebookLogin(start), FACEBOOK_ANNA);
        // The main screen is started only after the server accepts the linked Facebook account.
        Driver.follow(MainActivity.class);
        assertEquals(1, AuthUser.getInstance().load().getId());
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        // The stored settings record the sign-in as social, along with the service gid and the
        // service's user id.
        assertEquals("social", settings.getByGid("auth_type"));
        assertEquals("facebook", settings.getByGid("social_service_gid"));
        assertEquals(FACEBOOK_ANNA, settings.getByGid("social_user_id"));
    }

    @Test
    public void aServiceThatTheSiteRefusesShowsItsError() throws Exception {
        synchronized (ApiServer.class) {
            // Removing facebook from the server's services makes it refuse the token that follows.
            UsersConnectionsEndpoints.connections(ApiServer.state()).services.remove("facebook");
        }
        LoginActivity login = withSocialBox(LoginActivity.class);
        facebookSignedIn(login, facebookLogin(login), FACEBOOK_ANNA);
        Driver.waitUntil(() -> Driver.texts(login).contains("This sign-in service is not available"));
        assertTrue(!progressShown(login));
        assertTrue(!Settings.isUserLogin());
        // On a refusal nothing is stored, so auth_type reads as an empty string.
        assertEquals("", new SettingsDatabaseAdapter().getByGid("auth_type"));
    }

    @Test
    public void googleNotSignedInEndsTheAttempt() {
        StartActivity start = withSocialBox(StartActivity.class);
        start.findViewById(R.id.google_sign_in).performClick();
        assertTrue(progressShown(start));
        // Cancels the Google sign-in intent. Driver.nextStarted then takes that start, so the
        // final check looks only at later screens.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Driver.nextStarted();
        Driver.waitUntil(() -> !progressShown(start));
        assertNull(Driver.nextStarted());
    }

    @Test
    public void anUnknownGoogleAccountCompletesTheSignUpAndIsSignedIn() throws Exception {
        StartActivity start = withSocialBox(StartActivity.class);
        Fragment box = start.getSupportFragmentManager().findFragmentById(R.id.social_box);
        // The Google result goes straight to the fragment's private handler, so the sign-in API's
        // own screen is never run.
        Method handle = SocialLoginFragment.class.getDeclaredMethod("handleSignInResult", GoogleSignInResult.class);
        handle.setAccessible(true);
        // The server has no link for this account id, so the app goes to AuthActivity to finish
        // the sign-up with fields filled from the account.
        handle.invoke(box, new GoogleSignInResult(new GoogleSignInAccount("300000000000000000003", "dora@example.com",
                "Dora Ivanova", Uri.parse("https://example.com/dora.png"))));

        AuthActivity auth = Driver.follow(AuthActivity.class);
        assertEquals("dora@example.com", ((EditText) auth.findViewById(R.id.email)).getText().toString());
        // The display name has two words, and the second one fills the second-name field.
        assertEquals("Ivanova", ((EditText) auth.findViewById(R.id.second_name)).getText().toString());
        auth.findViewById(R.id.auth_button).performClick();
        Driver.follow(MainActivity.class);
        assertEquals("dora@example.com", AuthUser.getInstance().load().getEmail());
        synchronized (ApiServer.class) {
            // After sign-up the server links google and this account id to the new account.
            assertEquals(AuthUser.getInstance().load().getId(), UsersConnectionsEndpoints.connections(ApiServer.state())
                    .account(ApiServer.state(), "google", "300000000000000000003").id);
        }
        assertEquals("google", new SettingsDatabaseAdapter().getByGid("social_service_gid"));
    }

    @Test
    public void aSocialUserIsLoggedInAgainAfterTheTokenIsRefreshed() throws Exception {
        StartActivity start = withSocialBox(StartActivity.class);
        facebookSignedIn(start, facebookLogin(start), FACEBOOK_ANNA);
        Driver.follow(MainActivity.class);

        synchronized (ApiServer.class) {
            // Clearing the server sessions makes the app's token invalid, so init must log in
            // again with the stored social link.
            ApiServer.state().sessions.clear();
        }
        final boolean[] done = new boolean[1];
        ApplicationDating.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        // Waits until init's handler has run, the app reports a login, and the session for the
        // client's current token belongs to account 1.
        Driver.waitUntil(() -> {
            synchronized (ApiServer.class) {
                return done[0] && Settings.isUserLogin()
                        && ApiServer.state().sessions.get(ApiClient.getInstance().getToken()).accountId == 1;
            }
        });
        assertEquals(1, AuthUser.getInstance().load().getId());
    }
}
