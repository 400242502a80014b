/*
 * Signs in as anna and checks the main screen. The home list shows other users one page at a time,
 * with a More row. The drawer shows the server's counters, and the drawer and toolbar items start
 * their screens. Extra users and a fixed indicator are set on the server before signing in, so the
 * first requests already see them.
 */
package com.selnorix.dpokeke.application;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users.LoginTest;
import com.selnorix.dpokeke.modules.users.ProfileActivity;
import com.selnorix.server.Account;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.CoreEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class MainActivityTest {
    /** The list's row at this position, once the list has scrolled to it and laid it out. */
    private static View row(RecyclerView list, int position) {
        // Scrolling only asks for the position. The row exists once the main looper has laid it
        // out, so the helper waits for its view holder, up to 45 seconds.
        list.scrollToPosition(position);
        Driver.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theHomeListShowsOnePageOfOtherUsersAndMoreAddsTheNext() {
        synchronized (ApiServer.class) {
            // Thirteen accounts, ids 4 to 16, are added. Together with the seeded users other than
            // anna, this makes the 15 users that the list reaches after More.
            for (int id = 4; id <= 16; id++) {
                Account account = new Account();
                account.id = id;
                account.email = "user" + id + "@example.com";
                account.fields.put("nickname", "User" + id);
                ApiServer.state().users.add(account);
            }
        }
        MainActivity main = LoginTest.signIn("anna@example.com", "anna123");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.container);
        // A page holds 12 users plus one row for the More button. The first row is User16, with a
        // second value after a non-breaking space.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 12 + 1);
        assertEquals("User16\u00A00", ((TextView) row(list, 0).findViewById(R.id.user_name)).getText().toString());

        View more = row(list, 12).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        // More loads the remaining 3 users, for 15 rows plus the button row. Boris ends up at
        // position 14, and the button is hidden now that no page is left.
        more.performClick();
        // the other 15 users: boris and clara come last, anna is not listed
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 15 + 1);
        assertEquals("Boris\u00A031", ((TextView) row(list, 14).findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, row(list, 15).findViewById(R.id.btMore).getVisibility());

        // Clicking Boris's card opens his profile with id 2. Waiting for "Moscow, Russia" shows
        // that the profile's data has loaded.
        row(list, 14).findViewById(R.id.user_card).performClick();
        ProfileActivity profile = Driver.follow(ProfileActivity.class);
        Driver.waitUntil(() -> Driver.texts(profile).contains("Moscow, Russia"));
        assertEquals(2, profile.getIntent().getIntExtra("id", 0));
    }

    @Test
    public void theDrawerShowsTheCountersAndItsItemsAndTheMenuStartTheirScreens() {
        // The server reports 3 new messages for any user. The drawer's counter is the first child
        // of the messages item's action view.
        CoreEndpoints.indicator("new_messages", (state, user) -> 3);
        MainActivity main = LoginTest.signIn("anna@example.com", "anna123");
        NavigationView drawer = (NavigationView) main.findViewById(com.selnorix.application.R.id.nav_view);
        TextView counter = (TextView) ((ViewGroup) MenuItemCompat.getActionView(drawer.getMenu().findItem(R.id.nav_messages))).getChildAt(0);
        Driver.waitUntil(() -> "3".equals(counter.getText().toString()) && counter.getVisibility() == View.VISIBLE);

        // Settings is opened from the drawer, and home from the settings screen's own drawer. The
        // new MainActivity is the one whose toolbar is checked next.
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = Driver.follow(SettingsActivity.class);
        ((NavigationView) settings.findViewById(com.selnorix.application.R.id.nav_view)).getMenu()
            .performIdentifierAction(R.id.nav_home, 0);
        main = Driver.follow(MainActivity.class);

        Toolbar toolbar = (Toolbar) main.findViewById(com.selnorix.application.R.id.toolbar);
        // The test waits for the language item rather than reading the menu at once, so it does
        // not depend on when the menu is filled.
        Driver.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_select_language) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_select_language, 0);
        Driver.follow(LanguageActivity.class);
    }
}
