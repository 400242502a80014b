/*
 * Tests the API client against the replacement server. Failures and lost connections must open
 * their screens, and a guest token is fetched once and renewed after a 401. Message lists that are
 * JSON null must read as empty, and a request must wait through a failed token request. Each test
 * starts only once the app's start has filled the language pages. Every read or change of the
 * server's state takes the lock on the ApiServer class.
 */
package com.selnorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.selnorix.Driver;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.ConnectActivity;
import com.selnorix.application.ErrorActivity;
import com.selnorix.application.database.SettingsDatabaseAdapter;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

@RunWith(AppRunner.class)
public class ApiClientTest {
    /**
     * Returns the number of sessions the server holds, that is, the tokens it has handed out and
     * still knows.
     */
    private int sessions() {
        synchronized (ApiServer.class) {
            return ApiServer.state().sessions.size();
        }
    }

    /** Sends a request that needs a token; each success counts. */
    private static void sendFcmToken(final int[] successes) {
        // Only onSuccess counts. If the request fails, the count stays unchanged and the waiting
        // test fails after waitUntil's 45 seconds.
        ApiClient.getInstance().post("mobile/setFcmRegistrationToken", new RequestParams("registration_id", "x"),
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                        successes[0]++;
                    }
                });
    }

    @Before
    public void appStarted() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
    }

    @Test
    public void statusCodesAndNoConnectionOpenTheirScreens() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the client must start ConnectActivity without reaching the
        // server. The saved network info is restored afterwards so the later requests go through.
        shadowOf(manager).setActiveNetworkInfo(null);
        ApiClient.getInstance().post("mobile/init", new RequestParams(), new ApiResponseHandler());
        Driver.follow(ConnectActivity.class);
        shadowOf(manager).setActiveNetworkInfo(network);

        // A method unknown to the server leads to ErrorActivity. A 503 with an error message,
        // registered only for this test, leads back to ConnectActivity.
        ApiClient.getInstance().post("no/such_method", new RequestParams(), new ApiResponseHandler());
        Driver.follow(ErrorActivity.class);

        ApiServer.on("test/busy", req -> Reply.errors("busy").status(503));
        ApiClient.getInstance().post("test/busy", new RequestParams(), new ApiResponseHandler());
        Driver.follow(ConnectActivity.class);
    }

    @Test
    public void aGuestTokenIsFetchedOnceAndA401RefreshesItAndResendsTheRequest() {
        // Reading the token here, with one session on the server, shows that the guest token was
        // fetched once. The session count still being 1 after mobile/init shows that init reused
        // it.
        String token = ApiClient.getInstance().getToken();
        assertEquals(1, sessions());
        final boolean[] done = new boolean[1];
        ApplicationDating.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        Driver.waitUntil(() -> done[0]);
        assertEquals(1, sessions());

        // Clearing the server's sessions makes the current token unknown, so the next request gets
        // a 401. The client must fetch a new token and resend the request: success is counted
        // exactly once, the token differs and a single session exists again.
        synchronized (ApiServer.class) {
            ApiServer.state().sessions.clear();
        }
        final int[] successes = new int[1];
        sendFcmToken(successes);
        Driver.waitUntil(() -> successes[0] == 1);
        assertNotEquals(token, ApiClient.getInstance().getToken());
        assertEquals(1, sessions());
    }

    @Test
    public void messagesThatAreJsonNullReachTheHandlerAsNone() {
        // Gson parses the reply into a TreeMap, with null errors and a success list whose only
        // entry is null. The handler is called directly with that map, without any request. The
        // count starts at -1, so a result of 0 proves that the callback ran and saw no messages.
        Map<String, Object> reply = new Gson().fromJson("{\"data\": {}, \"errors\": null, \"success\": {\"0\": null}}",
            new TypeToken<TreeMap<String, Object>>() {}.getType());
        final int[] messages = {-1};
        new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                messages[0] = error.size() + success.size();
            }
        }.onSuccess(reply);
        assertEquals(0, messages[0]);
    }

    @Test
    public void aFailedTokenRequestForgetsTheCredentialsAndTheWaitingRequestIsSentWithTheNextToken() {
        Driver.signIn("anna@example.com", "anna123");
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        assertEquals("anna@example.com", settings.getByGid("email"));
        // Emptying the stored token and stopping the server makes the next request need a token
        // that cannot be obtained. The failed token request must then clear the saved email. After
        // the restart, the waiting request goes out with the next token and succeeds once.
        ApiClient.getInstance().saveToken("");
        ApiServer.stop();
        final int[] successes = new int[1];
        sendFcmToken(successes);
        Driver.waitUntil(() -> settings.getByGid("email").isEmpty());

        ApiServer.start();
        Driver.waitUntil(() -> successes[0] == 1);
    }
}
