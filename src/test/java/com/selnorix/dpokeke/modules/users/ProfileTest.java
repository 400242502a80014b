/*
 * Checks another user's profile as seen by the signed-in user. It covers the profile's rows, the
 * visit the server records, and which contact buttons show given a friend request or a blacklist.
 * text reads the text of a view inside a list row by its position; MyProfileTest reuses it.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.server.ApiServer;
import com.selnorix.server.Guests;
import com.selnorix.server.AppRunner;
import com.selnorix.server.FriendsEndpoints;
import com.selnorix.server.ProfileEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(AppRunner.class)
public class ProfileTest {
    static String text(RecyclerView rows, int position, int id) {
        // Casts the found view to TextView, so the id must name a text view in that row.
        return ((TextView) Social.row(rows, position).findViewById(id)).getText().toString();
    }

    @Test
    public void aProfileShowsTheUserTheSectionsAndTheFriendButtons() {
        // A link from account 2 to account 1 stands for boris's pending request to anna before she
        // signs in.
        synchronized (ApiServer.class) {
            FriendsEndpoints.Link request = new FriendsEndpoints.Link();
            request.from = 2;
            request.to = 1;
            ApiServer.state().part(FriendsEndpoints.Friends.class).links.add(request);
        }
        Driver.signIn("anna@example.com", "anna123");
        ProfileActivity profile = Social.profile(2);
        RecyclerView rows = (RecyclerView) profile.findViewById(R.id.container);
        // Reads rows 0, 3, 6 and 7 by fixed position, so all 10 rows must be present first.
        Driver.waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        // the card, the photos, two sections of 2 and 3 fields, the send row
        assertEquals("Moscow, Russia", text(rows, 0, R.id.user_location));
        assertEquals("I like the sea.", text(rows, 3, R.id.tv_value));
        assertEquals("Over 180 cm", text(rows, 6, R.id.tv_value));
        assertEquals("Music, Travel", text(rows, 7, R.id.tv_value));
        synchronized (ApiServer.class) {
            // Opening the profile records a visit with anna (1) as viewer and boris (2) as viewed.
            Guests.Visit guest = ApiServer.state().part(Guests.class).visits.get(0);
            assertEquals(1, guest.viewer);
            assertEquals(2, guest.viewed);
        }

        // boris asked anna: she may accept, and then only remove him
        View card = Social.row(rows, 0);
        // With his request pending, add-friend is hidden; accepting shows the delete button and
        // makes the server relation "friends".
        assertEquals(View.GONE, card.findViewById(R.id.fabAddFriend).getVisibility());
        card.findViewById(R.id.btnAccept).performClick();
        Driver.waitUntil(() -> card.findViewById(R.id.fabDeleteFriend).getVisibility() == View.VISIBLE);
        synchronized (ApiServer.class) {
            assertEquals("friends", FriendsEndpoints.relation(ApiServer.state(), 1, 2));
        }
    }

    @Test
    public void aUserWhoBlockedTheViewerOffersNeitherMessagesNorFriendship() {
        // anna has clara on her blacklist
        Driver.signIn("clara@example.com", "clara123");
        ProfileActivity profile = Social.profile(1);
        RecyclerView rows = (RecyclerView) profile.findViewById(R.id.container);
        Driver.waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        View card = Social.row(rows, 0);
        assertEquals(View.GONE, card.findViewById(R.id.fabMessage).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.fabAddFriend).getVisibility());
        // The last row holds the send-message button, which is hidden as well.
        assertEquals(View.GONE, Social.row(rows, rows.getAdapter().getItemCount() - 1).findViewById(R.id.send_msg_btn).getVisibility());
        Toolbar toolbar = (Toolbar) profile.findViewById(com.selnorix.application.R.id.toolbar);
        // The toolbar menu may be built after the rows, so the test waits for the spam item to
        // exist and show. The kiss item stays hidden.
        Driver.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_spam) != null && toolbar.getMenu().findItem(R.id.action_spam).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_send_kiss).isVisible());
    }
}
