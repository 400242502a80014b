/*
 * Tests the video chats list and the call screen against the fake server. The list needs a
 * membership to show chats, picks up a new server chat while it is open, and shows history from
 * its menu. Once destroyed, it stops observing DefaultObservable. Opening a chat shows the call
 * screen, and hanging up there returns to the list.
 */
package com.selnorix.dpokeke.modules.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.application.models.DefaultObservable;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.modules.im.ImTest;
import com.selnorix.dpokeke.modules.users_payments.SignedIn;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.ChatsEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(AppRunner.class)
public class VideoChatTest {
    @Test
    public void theDrawerItemListsIncomingChatsReloadsOnANewOneAndShowsTheHistory() {
        // A gold membership for user 1 lets the list load chats; without one, it shows its payment
        // error.
        SignedIn.setMembership(1, "gold");
        Driver.signIn("anna@example.com", "anna123");
        // ApplicationDating handles the drawer choice here, with null as its second argument, and
        // starts the list screen.
        ApplicationDating.getInstance().onNavigationItemSelected(new RoboMenuItem(R.id.nav_videochats), null);
        VideoChatsListActivity list = Driver.follow(VideoChatsListActivity.class);
        Driver.waitUntil(() -> Driver.texts(list).contains("Boris"));

        synchronized (ApiServer.class) {
            // Adds a chat from user 3 to user 1 on the server. The open list must show it without
            // being reopened.
            ChatsEndpoints.chats(ApiServer.state()).add(3, 1, "", "2024-05-02 09:00:00");
        }
        Driver.waitUntil(() -> Driver.texts(list).contains("Clara"));

        shadowOf(list).clickMenuItem(R.id.action_chats_history);
        // History rows show each chat's start time and its duration, here 2:05.
        Driver.waitUntil(() -> Driver.texts(list).containsAll(Arrays.asList("Chats history", "2024-04-20 18:00:00", "2:05")));
    }

    @Test
    public void withoutAMembershipTheListAsksForPaymentAndTheGoldOneShowsIt() {
        SignedIn.setBalance(1, 10);
        // A balance of 10 matches the Gold price that buyGold pays.
        SignedIn.as("anna@example.com", "anna123");
        VideoChatsListActivity refused = Driver.launch(VideoChatsListActivity.class);
        Driver.waitUntil(() -> refused.findViewById(R.id.chats_error_layout).getVisibility() == View.VISIBLE);
        assertEquals("Please purchase service", ((TextView) refused.findViewById(R.id.chats_error)).getText().toString().trim());
        // Without a membership the list shows the error and no chats.
        assertFalse(Driver.texts(refused).contains("Boris"));

        SignedIn.buyGold();
        VideoChatsListActivity list = Driver.launch(VideoChatsListActivity.class);
        Driver.waitUntil(() -> Driver.texts(list).contains("Boris"));
    }

    @Test
    public void aClosedListNoLongerWatchesForNewChats() {
        Driver.signIn("anna@example.com", "anna123");
        // The list must remove every DefaultObservable observer it added by the end of its
        // lifecycle.
        int watching = DefaultObservable.getInstance().countObservers();
        Robolectric.buildActivity(VideoChatsListActivity.class).setup().pause().stop().destroy();
        assertEquals(watching, DefaultObservable.getInstance().countObservers());
    }

    @Test
    public void anIncomingChatOpensTheCallScreenWhoseHangUpLeavesIt() {
        // Camera and audio permissions are granted first, since the call screen needs both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SignedIn.setMembership(1, "gold");
        Driver.signIn("anna@example.com", "anna123");
        VideoChatsListActivity list = Driver.launch(VideoChatsListActivity.class);
        Driver.waitUntil(() -> Driver.texts(list).contains("Boris"));

        RecyclerView chats = (RecyclerView) list.findViewById(R.id.chats_list);
        // The first chat's card opens its call screen, which names caller and receiver and shows
        // Connecting….
        chats.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        VideoChatActivity call = Driver.follow(VideoChatActivity.class);
        Driver.waitUntil(() -> Driver.texts(call).containsAll(Arrays.asList("Boris calls Anna", "Connecting…")));

        // Hang-up must finish the call screen and lead back to the list.
        call.findViewById(R.id.hang_up).performClick();
        Driver.follow(VideoChatsListActivity.class);
        assertTrue(call.isFinishing());
    }
}
