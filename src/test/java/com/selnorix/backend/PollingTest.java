/*
 * Signs in as user 1 and changes the server's state directly, under the ApiServer class lock. The
 * test then waits for the app's background polling to pick up the change. It covers the drawer's
 * unread count for "im", the account balance and one toast for a message that arrives after others
 * were read.
 */
package com.selnorix.backend;

import static org.junit.Assert.assertEquals;

import com.selnorix.Driver;
import com.selnorix.application.models.MainMenu;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.ImEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;


@RunWith(AppRunner.class)
public class PollingTest {
    @Test
    public void backgroundPollingUpdatesTheDrawerCountersAndTheAccount() {
        Driver.signIn("anna@example.com", "anna123");

        synchronized (ApiServer.class) {
            // Two new messages to user 1 bring the indicator to 3, so the tests rely on one unread
            // message already in the seeded state.
            ImEndpoints.messages(ApiServer.state()).add(2, 1, "How are you?", ImEndpoints.now());
            ImEndpoints.messages(ApiServer.state()).add(3, 1, "Hello", ImEndpoints.now());
            ApiServer.state().account(1).balance = 25;
        }
        Driver.waitUntil(() -> "3".equals(MainMenu.getInstance().getIndicator("im"))
                && AuthUser.getInstance().getAccount() == 25.0);
        assertEquals(3, MainMenu.getInstance().getCount());
    }

    @Test
    public void aNewMessageIsAnnouncedAfterSomeWereRead() {
        Driver.signIn("anna@example.com", "anna123");
        synchronized (ApiServer.class) {
            ImEndpoints.messages(ApiServer.state()).add(3, 1, "Hello", ImEndpoints.now());
        }
        Driver.waitUntil(() -> "2".equals(MainMenu.getInstance().getIndicator("im")));
        synchronized (ApiServer.class) {
            for (ImEndpoints.Message message : ImEndpoints.messages(ApiServer.state()).messages) {
                // The |= keeps messages that were already read and marks every message from user 2
                // as read. The unread count falls from 2 to 1.
                message.read |= message.from == 2;
            }
        }
        Driver.waitUntil(() -> "1".equals(MainMenu.getInstance().getIndicator("im")));

        // The toast count is taken before the new message arrives, so exactly one toast must be
        // shown for it.
        int toasts = ShadowToast.shownToastCount();
        synchronized (ApiServer.class) {
            ImEndpoints.messages(ApiServer.state()).add(3, 1, "Are you there?", ImEndpoints.now());
        }
        Driver.waitUntil(() -> "2".equals(MainMenu.getInstance().getIndicator("im")));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
