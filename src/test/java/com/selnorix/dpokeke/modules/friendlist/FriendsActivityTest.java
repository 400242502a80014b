/*
 * Tests the friends list, friend requests and the Friendlist calls that a profile makes, all
 * against the test API server. The link helper seeds request or friend links, and relation reads
 * the server's view of two users back as a string. Each test seeds links, signs in user 1 and
 * drives a screen, then checks the server. Some tests also sign in as the other user to check that
 * side. The call helper invokes Friendlist methods by reflection and waits on their callback,
 * turning it into an error string or null.
 */
package com.selnorix.dpokeke.modules.friendlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnorix.Driver;
import com.selnorix.application.handlers.GeneralResponseHandler;
import com.selnorix.application.models.MainMenu;
import com.selnorix.dpokeke.modules.users.ProfileActivity;
import com.selnorix.dpokeke.modules.friendlist.models.Friendlist;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.FriendsEndpoints;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(AppRunner.class)
public class FriendsActivityTest {
    /**
     * With accepted false the link is a pending request from "from" to "to". The comment is "hi "
     * plus the target id, so the row's comment text can be checked.
     */
    private static void link(int from, int to, boolean accepted) {
        synchronized (ApiServer.class) {
            FriendsEndpoints.Link link = new FriendsEndpoints.Link();
            link.from = from;
            link.to = to;
            link.comment = "hi " + to;
            link.accepted = accepted;
            ApiServer.state().part(FriendsEndpoints.Friends.class).links.add(link);
        }
    }

    /**
     * Tests compare the result with "none", "friends" and "request_out".
     */
    private static String relation(int a, int b) {
        synchronized (ApiServer.class) {
            return FriendsEndpoints.relation(ApiServer.state(), a, b);
        }
    }

    @Test
    public void friendsListRequestsThenFriendsAndDeletesTheTickedRows() {
        // User 2 has a pending request to user 1, and user 1 is friends with user 3; the list
        // counts 3 items for these two links.
        link(2, 1, false);
        link(1, 3, true);
        Driver.signIn("anna@example.com", "anna123");
        FriendsActivity friends = Social.drawer(R.id.nav_friends, FriendsActivity.class);
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.frieldlist);
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 3);

        // The request comes before the friend: row 0 is user 2, row 1 is user 3.
        View boris = Social.row(list, 0);
        View clara = Social.row(list, 1);
        assertTrue(Driver.texts(friends).containsAll(Arrays.asList("Boris", "hi 1", "Clara", "hi 3")));
        // Only the pending request carries the new mark.
        assertEquals(View.VISIBLE, boris.findViewById(R.id.new_friend_mark).getVisibility());
        assertEquals(View.GONE, clara.findViewById(R.id.new_friend_mark).getVisibility());

        shadowOf(friends).clickMenuItem(R.id.action_friends_edit);
        Driver.waitUntil(() -> Social.row(list, 1).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        Social.row(list, 1).findViewById(R.id.delete).performClick();
        shadowOf(friends).clickMenuItem(R.id.action_friends_done);
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Deleting the friend row removes the link on the server, not just the row on screen.
        assertEquals("none", relation(1, 3));
        assertFalse(Driver.texts(friends).contains("Clara"));
    }

    @Test
    public void moreLoadsTheRequestPagesThenTheFriendPages() {
        // This loop seeds 21 incoming requests and 21 friends, each with a newly added user.
        for (int i = 0; i < 21; i++) {
            link(Social.addUser("Asker" + i).id, 1, false);
            link(1, Social.addUser("Friend" + i).id, true);
        }
        Driver.signIn("anna@example.com", "anna123");
        FriendsActivity friends = Social.drawer(R.id.nav_friends, FriendsActivity.class);
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.frieldlist);
        // The first page is 20 requests plus the row with the more button.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 21);

        Social.row(list, 20).findViewById(R.id.btMore).performClick();
        // The counts 21, 42 and 43 show that this click adds 21 rows and the next adds one, and
        // the more button is on the last row each time.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 42);
        Social.row(list, 41).findViewById(R.id.btMore).performClick();
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 43);
    }

    @Test
    public void aTickStaysWithItsFriendWhileTheRowsAreRecycled() {
        for (int i = 0; i < 20; i++) {
            link(1, Social.addUser("Friend" + i).id, true);
        }
        Driver.signIn("anna@example.com", "anna123");
        FriendsActivity friends = Social.drawer(R.id.nav_friends, FriendsActivity.class);
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.frieldlist);
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 21);

        shadowOf(friends).clickMenuItem(R.id.action_friends_edit);
        Driver.waitUntil(() -> Social.row(list, 0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        Social.row(list, 0).findViewById(R.id.delete).performClick();
        // Positions 19, 0, 5 and 10 scroll far enough to recycle row views, and only the Friend0
        // row may show a tick.
        Social.checkTicks(list, R.id.name, "Friend0", 19, 0, 5, 10);
    }

    @Test
    public void aFailedCountShowsTheEmptyLayout() {
        Driver.signIn("anna@example.com", "anna123");
        // Stopping the server after sign-in makes the list's requests fail, and the screen must
        // still end on its empty layout.
        ApiServer.stop();
        FriendsActivity friends = Social.drawer(R.id.nav_friends, FriendsActivity.class);
        Driver.waitUntil(() -> friends.findViewById(R.id.no_friends_layout).getVisibility() == View.VISIBLE);
    }

    /** The extras that a profile's add-friend button puts in. */
    private static Intent requestIntent() {
        // RequestActivity reads the target user's id and name from these extras.
        return new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class)
            .putExtra("user_id", 2).putExtra("user_name", "Boris");
    }

    @Test
    public void aSentRequestReachesTheOtherUsersCounter() {
        Driver.signIn("anna@example.com", "anna123");
        // Row 0 of the profile's list is the card holding the add-friend button, and the test
        // waits until that button shows.
        View card = Social.row((RecyclerView) Social.profile(2).findViewById(R.id.container), 0);
        Driver.waitUntil(() -> card.findViewById(R.id.fabAddFriend).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.fabAddFriend).performClick();
        RequestActivity request = Driver.follow(RequestActivity.class);
        assertTrue(Driver.texts(request).contains("Boris"));
        ((EditText) request.findViewById(R.id.comment)).setText("Hello Boris");
        request.findViewById(R.id.send_button).performClick();
        // Sending closes the request screen and returns to the profile, where the confirmation
        // text appears.
        ProfileActivity back = Driver.follow(ProfileActivity.class);
        Driver.waitUntil(() -> Driver.texts(back).contains("Friend request sent"));
        assertEquals("request_out", relation(1, 2));

        Driver.signIn("boris@example.com", "boris123");
        // After signing in as user 2, the friends indicator must reach 1 for the one pending
        // request.
        Driver.waitUntil(() -> "1".equals(MainMenu.getInstance().getIndicator("friends")));
    }

    @Test
    public void aRefusedRequestKeepsTheScreenWithTheError() {
        // Users 1 and 2 are already friends, so the server refuses the request.
        link(1, 2, true);
        Driver.signIn("anna@example.com", "anna123");
        RequestActivity request = Driver.launch(requestIntent());
        request.findViewById(R.id.send_button).performClick();
        Driver.waitUntil(() -> Driver.texts(request).contains("You can't send this user a friend request"));
        // On an error the request screen stays open with the error shown.
        assertFalse(request.isFinishing());
    }

    @Test
    public void theProfilesReflectiveCallsAcceptDeclineAndDelete() throws Exception {
        // This seeds two pending requests to user 1, from users 2 and 3.
        link(2, 1, false);
        link(3, 1, false);
        Driver.signIn("anna@example.com", "anna123");
        call("accept", 2);
        assertEquals("friends", relation(1, 2));
        call("delete", 2);
        assertEquals("none", relation(1, 2));
        call("decline", 3);
        assertEquals("none", relation(1, 3));
        // The request from user 3 was declined, so accepting it afterwards fails with this error
        // text.
        assertEquals("There is no friend request from this user", call("accept", 3));
    }

    /** Calls Friendlist as the profile does, by reflection; gives the error text, or null on success. */
    private static String call(String method, int userId) throws Exception {
        // Slot 0 marks that either callback ran, and slot 1 holds the first error text. An array
        // lets the anonymous handler write to both.
        final String[] result = new String[2];
        // The method is looked up by name with an (int, GeneralResponseHandler) signature and
        // invoked as static with a null receiver.
        Class.forName(Friendlist.class.getName())
            .getDeclaredMethod(method, int.class, GeneralResponseHandler.class)
            .invoke(null, userId, new GeneralResponseHandler() {
                @Override
                public void onSuccess() {
                    result[0] = "done";
                }

                @Override
                public void onFailure(String[] errors) {
                    result[0] = "done";
                    result[1] = errors[0];
                }
            });
        // Blocks until a callback has run. On success slot 1 stays null, which is then returned.
        Driver.waitUntil(() -> result[0] != null);
        return result[1];
    }
}
