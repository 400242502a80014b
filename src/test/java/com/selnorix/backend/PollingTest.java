package com.selnorix.backend;

import static org.junit.Assert.assertEquals;

import com.selnorix.Driver;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.MainMenu;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.ImEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Map;

@RunWith(AppRunner.class)
public class PollingTest {
    @Test
    public void backgroundPollingUpdatesTheDrawerCountersAndTheAccount() {
        Driver.waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        final boolean[] done = new boolean[1];
        ApiClient.getInstance().requestToken("anna@example.com", "anna123", new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                ApplicationDating.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }
                });
            }
        });
        Driver.waitUntil(() -> done[0]);

        synchronized (ApiServer.class) {
            ImEndpoints.messages(ApiServer.state()).add(2, 1, "How are you?", ImEndpoints.now());
            ImEndpoints.messages(ApiServer.state()).add(3, 1, "Hello", ImEndpoints.now());
            ApiServer.state().account(1).balance = 25;
        }
        Driver.waitUntil(() -> "3".equals(MainMenu.getInstance().getIndicator("im"))
                && AuthUser.getInstance().getAccount() == 25.0);
        assertEquals(3, MainMenu.getInstance().getCount());
    }
}
