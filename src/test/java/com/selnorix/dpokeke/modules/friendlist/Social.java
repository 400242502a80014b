package com.selnorix.dpokeke.modules.friendlist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.application.FeedbackActivity;
import com.selnorix.dpokeke.modules.users.ProfileActivity;
import com.selnorix.server.Account;
import com.selnorix.server.ApiServer;

import org.robolectric.RuntimeEnvironment;


/** Test helpers of the friends, blacklist and spam tests: the drawer, list rows, extra users. */
public final class Social {
    private Social() {
    }

    /** Picks the drawer item on a signed-in screen and follows the screen that it starts. */
    public static <T extends Activity> T drawer(int itemId, Class<T> expected) {
        FeedbackActivity screen = Driver.launch(FeedbackActivity.class);
        ((NavigationView) screen.findViewById(com.selnorix.application.R.id.nav_view)).getMenu()
            .performIdentifierAction(itemId, 0);
        return Driver.follow(expected);
    }

    /** Opens a user's profile with the extra that the lists put in; gives it once its rows show. */
    public static ProfileActivity profile(int id) {
        ProfileActivity profile = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
            .putExtra("id", id));
        RecyclerView rows = (RecyclerView) profile.findViewById(R.id.container);
        Driver.waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        return profile;
    }

    /** Picks an item of a profile's menu once it shows. */
    public static void menu(ProfileActivity profile, int itemId) {
        Toolbar toolbar = (Toolbar) profile.findViewById(com.selnorix.application.R.id.toolbar);
        Driver.waitUntil(() -> toolbar.getMenu().findItem(itemId) != null && toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The row at a list position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        // the rows may change while they load (a profile's photos), so the scroll is asked for until the row shows
        Driver.waitUntil(() -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scrolls to each position in turn and checks that, of the rows shown, only the one whose name (the view
     * nameId) is ticked shows a ticked delete box.
     */
    public static void checkTicks(RecyclerView list, int nameId, String ticked, int... positions) {
        for (int position : positions) {
            row(list, position);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(nameId);
                if (name != null) {
                    assertEquals(name.getText().toString(), ticked.equals(name.getText().toString()),
                        ((CheckBox) list.getChildAt(i).findViewById(R.id.delete)).isChecked());
                }
            }
        }
    }

    /** Adds a user to the server, with the next free id. */
    public static Account addUser(String name) {
        synchronized (ApiServer.class) {
            Account account = new Account();
            account.id = ApiServer.state().users.size() + 1;
            account.email = name.toLowerCase() + "@example.com";
            account.fields.put("nickname", name);
            ApiServer.state().users.add(account);
            return account;
        }
    }
}
