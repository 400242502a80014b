/*
 * Tests the blacklist screen against the test API server by signing in user 1 and opening the list
 * from the drawer. The tests cover the seeded rows, paging with the more button, and edit mode,
 * where rows ticked before done are removed. Server state is changed or read only inside
 * synchronized (ApiServer.class) blocks, the same lock the Social helpers take.
 */
package com.selnorix.dpokeke.modules.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.BlacklistEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

@RunWith(AppRunner.class)
public class BlacklistActivityTest {
    @Test
    public void blacklistShowsTheSeedEntriesAndRemovesTheTicked() {
        Driver.signIn("anna@example.com", "anna123");
        BlacklistActivity blacklist = Social.drawer(R.id.nav_blacklist, BlacklistActivity.class);
        RecyclerView list = (RecyclerView) blacklist.findViewById(R.id.users_list_rv);
        // The seeded entry must show before edit mode is entered, or row 0 would not exist yet.
        Driver.waitUntil(() -> Driver.texts(blacklist).contains("Clara"));

        shadowOf(blacklist).clickMenuItem(R.id.action_blacklist_edit);
        // Edit mode reveals the delete boxes, and the wait makes sure the box shows before it is
        // ticked.
        Driver.waitUntil(() -> Social.row(list, 0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        Social.row(list, 0).findViewById(R.id.delete).performClick();
        shadowOf(blacklist).clickMenuItem(R.id.action_blacklist_done);
        Driver.waitUntil(() -> Driver.texts(blacklist).contains("Removed from the blacklist"));
        assertFalse(Driver.texts(blacklist).contains("Clara"));
        // The empty layout showing proves the removed entry was the only one on this user's list.
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.no_users_layout).getVisibility());
        synchronized (ApiServer.class) {
            // Only user 1's entry for user 3 is gone, and user 2's entry for the same user must
            // stay, so removal is limited to the signed-in owner.
            assertFalse(BlacklistEndpoints.blocked(ApiServer.state(), 1, 3));
            assertTrue(BlacklistEndpoints.blocked(ApiServer.state(), 2, 3));
        }
    }

    /** Anna's blacklist holds only the given number of new users; she signs in and opens it. */
    private static RecyclerView blacklistOf(int users) {
        synchronized (ApiServer.class) {
            // Replaces the seeded entries so that the list holds exactly the generated users.
            ApiServer.state().part(BlacklistEndpoints.Blacklist.class).entries = new ArrayList<>();
        }
        for (int i = 0; i < users; i++) {
            BlacklistEndpoints.Entry entry = new BlacklistEndpoints.Entry();
            entry.id_user = 1;
            // addUser gives the next id (user count plus one), so each entry points at a fresh
            // user.
            entry.id_dest_user = Social.addUser("Blocked" + i).id;
            synchronized (ApiServer.class) {
                ApiServer.state().part(BlacklistEndpoints.Blacklist.class).entries.add(entry);
            }
        }
        Driver.signIn("anna@example.com", "anna123");
        BlacklistActivity blacklist = Social.drawer(R.id.nav_blacklist, BlacklistActivity.class);
        return (RecyclerView) blacklist.findViewById(R.id.users_list_rv);
    }

    @Test
    public void moreLoadsTheNextPage() {
        RecyclerView list = blacklistOf(21);
        // 21 entries give 21 items: a page of 20 rows plus the row with the more button at
        // position 20.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 21);

        Social.row(list, 20).findViewById(R.id.btMore).performClick();
        // The next page holds the one remaining entry, so the count grows by one.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void aTickStaysWithItsUserWhileTheRowsAreRecycled() {
        RecyclerView list = blacklistOf(20);
        // Exactly 20 entries still get the more row, so the count is 21.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 21);
        BlacklistActivity blacklist = (BlacklistActivity) list.getContext();

        shadowOf(blacklist).clickMenuItem(R.id.action_blacklist_edit);
        Driver.waitUntil(() -> Social.row(list, 0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        Social.row(list, 0).findViewById(R.id.delete).performClick();
        // Scrolling to 19 and back to 0 recycles the row views, and afterwards only the Blocked0
        // row may show a tick.
        Social.checkTicks(list, R.id.user_name, "Blocked0", 19, 0);
    }
}
