/*
 * Covers the services screen: its catalogue, the memberships tab, and buying a membership from the
 * balance on the group screen. It also covers the route to adding funds when the balance is short,
 * and the release of the screen's AuthUser observer when it is destroyed. memberships is shared
 * with SignedIn.buyGold, which relies on the same tab position and two rows.
 */
package com.selnorix.dpokeke.modules.users_payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppRunner.class)
public class ServicesActivityTest {
    /** The memberships tab of the services screen, opened by a click on its tab. */
    static RecyclerView memberships(ServicesActivity services) {
        // The tab strip is the first child of services_tabs, and tab 1 is memberships.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) services.findViewById(R.id.services_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        final RecyclerView list = (RecyclerView) services.findViewById(R.id.memberships);
        // Two membership rows are expected, and row 1 is Gold.
        Driver.waitUntil(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void servicesListTheCatalogueAndAMembershipIsBoughtWithTheBalance() {
        SignedIn.setBalance(1, 10);
        SignedIn.as("anna@example.com", "anna123");
        ServicesActivity services = SignedIn.open(ServicesActivity.class, R.id.nav_services);
        Driver.waitUntil(() -> Driver.texts(services).contains("Starter pack"));
        assertTrue(Driver.texts(services).contains("Activation in search"));

        RecyclerView list = memberships(services);
        assertEquals("Gold", ((TextView) list.getChildAt(1).findViewById(R.id.membership_name)).getText().toString());
        list.getChildAt(1).findViewById(R.id.membership_box).performClick();
        final GroupActivity group = Driver.follow(GroupActivity.class);
        // The buy button shows the price once it is loaded. With a balance of 10 and Gold at 10,
        // it reads Write off 10.0$.
        Driver.waitUntil(() -> ((TextView) group.findViewById(R.id.buyBtn)).getText().toString().equals("Write off 10.0$"));
        group.findViewById(R.id.buyBtn).performClick();
        // A confirmation dialog must be accepted before the server charges.
        SignedIn.confirm();

        ServicesActivity after = Driver.follow(ServicesActivity.class);
        // The screen comes back on the memberships page with row 1 marked purchased, and 10 minus
        // 10 leaves a balance of 0.
        assertEquals(1, ((ViewPager) after.findViewById(R.id.services_pager)).getCurrentItem());
        final RecyclerView bought = (RecyclerView) after.findViewById(R.id.memberships);
        Driver.waitUntil(() -> bought.getChildCount() == 2
                && bought.getChildAt(1).findViewById(R.id.tvPurchasedGroup).getVisibility() == View.VISIBLE);
        assertEquals(0, SignedIn.balance(1), 0);
    }

    @Test
    public void tooLittleBalanceForAMembershipSendsToAddFunds() {
        // No balance is set and it reads 0, so pressing buy opens the payment screen for the gold
        // group instead of charging.
        SignedIn.as("anna@example.com", "anna123");
        ServicesActivity services = SignedIn.open(ServicesActivity.class, R.id.nav_services);
        memberships(services).getChildAt(1).findViewById(R.id.membership_box).performClick();
        final GroupActivity group = Driver.follow(GroupActivity.class);
        Driver.waitUntil(() -> ((TextView) group.findViewById(R.id.buyBtn)).getText().length() > 0);
        group.findViewById(R.id.buyBtn).performClick();

        assertEquals("gold", Driver.follow(com.selnorix.dpokeke.modules.payments.GooglePaymentActivity.class)
                .getIntent().getStringExtra("group_gid"));
        assertEquals(0, SignedIn.balance(1), 0);
    }

    @Test
    public void aClosedServicesScreenIsReleasedAndAGroupWithoutPeriodsBuysNothing() {
        SignedIn.as("anna@example.com", "anna123");
        // Counts observers before launch; destroying the screen must remove whatever it added to
        // AuthUser.
        int observers = AuthUser.getInstance().countObservers();
        ActivityController<ServicesActivity> controller = Robolectric.buildActivity(ServicesActivity.class).setup();
        Driver.waitUntil(() -> Driver.texts(controller.get()).contains("Starter pack"));
        controller.destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());

        // The default group has no periods and is shown as Free, so pressing buy starts no screen.
        final GroupActivity group = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("group_gid", "default"));
        Driver.waitUntil(() -> Driver.texts(group).contains("Free"));
        group.findViewById(R.id.buyBtn).performClick();
        assertEquals(null, Driver.nextStarted());
    }
}
