/*
 * Covers the nearby-users search. nearest grants fine location and feeds the given coordinates to
 * the shadowed location manager. It then signs anna in, opens the search form from the drawer,
 * enters the range in km and follows the list screen. drawer picks a home-screen drawer item and
 * follows the screen it starts; SearchActivityTest reuses it. The tests check a range that finds
 * Clara in the grid and on the map, and a spot with nobody in range.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class NearestUsersTest {
    /** Picks the drawer item on the home screen and follows the screen that it starts. */
    static <T extends Activity> T drawer(MainActivity main, int itemId, Class<T> expected) {
        ((NavigationView) main.findViewById(com.selnorix.application.R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return Driver.follow(expected);
    }

    /** Signs Anna in at this device position and asks for the users within the range (km). */
    private static NearestUsersListActivity nearest(double lat, double lon, String range) {
        // The permission and the simulated fix are set before the form opens, so the device
        // position is known by the time the search runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
            .simulateLocation(location);
        NearestUsersActivity form = drawer(LoginTest.signIn("anna@example.com", "anna123"), R.id.nav_nearest_users, NearestUsersActivity.class);
        ((TextView) form.findViewById(R.id.range)).setText(range);
        form.findViewById(R.id.button_find).performClick();
        return Driver.follow(NearestUsersListActivity.class);
    }

    @Test
    public void theUsersWithinTheRangeShowInTheGridAndOnTheMapWhoseMarkerOpensTheProfile() {
        NearestUsersListActivity list = nearest(52.51, 13.39, "20");
        RecyclerView users = (RecyclerView) list.findViewById(R.id.users_list_rv);
        // The adapter holds one more item than the single user found, hence 1 + 1.
        Driver.waitUntil(() -> users.getAdapter().getItemCount() == 1 + 1);
        Driver.waitUntil(() -> Driver.texts(list).contains("Clara"));

        shadowOf(list).clickMenuItem(R.id.action_map);
        NearestUsersMapActivity map = Driver.follow(NearestUsersMapActivity.class);
        // The map fragment's view holds one child per marker, and 20 km around this point yields
        // exactly one.
        ViewGroup markers = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.mapContainer).getView();
        Driver.waitUntil(() -> markers.getChildCount() == 1);
        // Tapping the marker opens a dialog listing the users at it. Choosing Clara starts the
        // profile screen with id 3.
        markers.getChildAt(0).performClick();
        ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.usersListView);
        Driver.waitUntil(() -> names.getChildCount() == 1);
        assertEquals("Clara", ((TextView) names.getChildAt(0)).getText().toString());
        names.performItemClick(names.getChildAt(0), 0, 0);
        Intent profile = Driver.nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("id", 0));
    }

    @Test
    public void withNobodyInRangeTheListSaysSo() {
        // Around 0, -30 within 50 km nobody is found, so the "no users" text shows and the grid is
        // hidden.
        NearestUsersListActivity list = nearest(0, -30, "50");
        Driver.waitUntil(() -> list.findViewById(R.id.tvNoUsers).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.users_list_rv).getVisibility());
    }
}
