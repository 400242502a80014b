/*
 * Checks that profile views of account 1 recorded on the server appear as a counter on the
 * drawer's my-guests item and as a list with the latest viewer first. The views are recorded
 * before sign-in, so the first load already includes them.
 */
package com.selnorix.dpokeke.modules.my_guests;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.modules.users.LoginTest;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.Guests;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class MyGuestsActivityTest {
    @Test
    public void theUsersWhoViewedMyProfileAreCountedAndListedLatestFirst() {
        synchronized (ApiServer.class) {
            // Two views of account 1 are recorded, Boris's first and Clara's second, so Clara's
            // row should come first.
            Guests.record(ApiServer.state(), 2, 1);
            Guests.record(ApiServer.state(), 3, 1);
        }
        MainActivity main = LoginTest.signIn("anna@example.com", "anna123");
        NavigationView drawer = (NavigationView) main.findViewById(com.selnorix.application.R.id.nav_view);
        // The counter is the first child of the menu item's action view.
        TextView counter = (TextView) ((ViewGroup) MenuItemCompat.getActionView(drawer.getMenu().findItem(R.id.nav_my_guests))).getChildAt(0);
        Driver.waitUntil(() -> "2".equals(counter.getText().toString()));

        drawer.getMenu().performIdentifierAction(R.id.nav_my_guests, 0);
        MyGuestsActivity guests = Driver.follow(MyGuestsActivity.class);
        RecyclerView list = (RecyclerView) guests.findViewById(R.id.container);
        // The adapter holds one item more than the two guests; waiting for position 1 makes sure
        // both rows are bound before reading them.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 2 + 1);
        Driver.waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Each row shows the name and a number joined by a no-break space.
        assertEquals("Clara\u00A024", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Boris\u00A031", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.user_name)).getText().toString());
    }
}
