package com.selnorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.RequestParams;
import com.selnorix.Driver;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.ConnectActivity;
import com.selnorix.application.ErrorActivity;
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

@RunWith(AppRunner.class)
public class ApiClientTest {
    private int sessions() {
        synchronized (ApiServer.class) {
            return ApiServer.state().sessions.size();
        }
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
        shadowOf(manager).setActiveNetworkInfo(null);
        ApiClient.getInstance().post("mobile/init", new RequestParams(), new ApiResponseHandler());
        Driver.follow(ConnectActivity.class);
        shadowOf(manager).setActiveNetworkInfo(network);

        ApiClient.getInstance().post("no/such_method", new RequestParams(), new ApiResponseHandler());
        Driver.follow(ErrorActivity.class);

        ApiServer.on("test/busy", req -> Reply.errors("busy").status(503));
        ApiClient.getInstance().post("test/busy", new RequestParams(), new ApiResponseHandler());
        Driver.follow(ConnectActivity.class);
    }

    @Test
    public void aGuestTokenIsFetchedOnceAndA401RefreshesItAndResendsTheRequest() {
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

        synchronized (ApiServer.class) {
            ApiServer.state().sessions.clear();
        }
        final int[] successes = new int[1];
        ApiClient.getInstance().post("mobile/setFcmRegistrationToken", new RequestParams("registration_id", "x"),
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                        successes[0]++;
                    }
                });
        Driver.waitUntil(() -> successes[0] == 1);
        assertNotEquals(token, ApiClient.getInstance().getToken());
        assertEquals(1, sessions());
    }
}
