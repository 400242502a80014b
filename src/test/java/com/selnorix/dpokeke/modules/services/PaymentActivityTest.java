/*
 * Tests paying for a service from the balance: a purchase written off and shown active, too little
 * balance sending to the store, and a closed payment screen removing its AuthUser observer. row()
 * finds a service row by its shown name among the list's attached children, so callers wait for it
 * to be non-null and scroll when it may be off screen. Account 1's balance is set and read through
 * SignedIn.
 */
package com.selnorix.dpokeke.modules.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.payments.GooglePaymentActivity;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users_payments.ServicesActivity;
import com.selnorix.dpokeke.modules.users_payments.SignedIn;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppRunner.class)
public class PaymentActivityTest {
    /** The row of the services list that shows this name. */
    private static View row(RecyclerView list, String name) {
        // Only attached child views are searched, so a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aServiceBoughtWithTheBalanceIsWrittenOffAndActive() {
        // The balance is set before sign-in, so the signed-in user starts with 12.
        SignedIn.setBalance(1, 12);
        SignedIn.as("anna@example.com", "anna123");
        ServicesActivity services = SignedIn.open(ServicesActivity.class, R.id.nav_services);
        final RecyclerView list = (RecyclerView) services.findViewById(R.id.services);
        Driver.waitUntil(() -> row(list, "Activation in search") != null);
        row(list, "Activation in search").findViewById(R.id.service_box).performClick();

        final PaymentActivity payment = Driver.follow(PaymentActivity.class);
        // The service costs $5.0; 12 minus 5 leaves the 7 asserted after the purchase.
        Driver.waitUntil(() -> Driver.texts(payment).contains("$5.0"));
        payment.findViewById(R.id.write_off).performClick();
        SignedIn.confirm();

        // After the purchase a new services screen opens, where the bought service is marked
        // active.
        ServicesActivity after = Driver.follow(ServicesActivity.class);
        final RecyclerView bought = (RecyclerView) after.findViewById(R.id.services);
        Driver.waitUntil(() -> row(bought, "Activation in search") != null);
        assertEquals(View.VISIBLE, row(bought, "Activation in search").findViewById(R.id.tvServiceActive).getVisibility());
        assertEquals(7, SignedIn.balance(1), 0);
        synchronized (ApiServer.class) {
            // Buying activation in search sets account 1's activity field to 1 on the server.
            assertEquals("1", ApiServer.state().account(1).field("activity"));
        }
        // the next service's screen shows the balance left, not the one of the sign-in
        Driver.waitUntil(() -> {
            bought.scrollToPosition(1);
            return row(bought, "Highlight in search") != null;
        });
        row(bought, "Highlight in search").findViewById(R.id.service_box).performClick();
        PaymentActivity next = Driver.follow(PaymentActivity.class);
        Driver.waitUntil(() -> Driver.texts(next).contains("Highlight in search"));
        // The next payment screen shows $7, the balance after this purchase, not the 12 from
        // sign-in.
        assertEquals("$7", ((TextView) next.findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void tooLittleBalanceSendsToAddFunds() {
        SignedIn.as("anna@example.com", "anna123");
        // Opened directly with a balance of 0, so the write-off cannot be covered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("service_gid", "user_activate_in_search");
        final PaymentActivity payment = Driver.launch(intent);
        Driver.waitUntil(() -> Driver.texts(payment).contains("Activation in search"));
        payment.findViewById(R.id.write_off).performClick();

        GooglePaymentActivity add = Driver.follow(GooglePaymentActivity.class);
        // The store is started with the same service id in its intent, and nothing is written off.
        assertEquals("user_activate_in_search", add.getIntent().getStringExtra("service_gid"));
        assertEquals(0, SignedIn.balance(1), 0);
    }

    @Test
    public void aClosedPaymentScreenStopsObservingTheUser() {
        SignedIn.as("anna@example.com", "anna123");
        // The count before the screen opens is the baseline that destroying the screen must
        // restore.
        int observers = AuthUser.getInstance().countObservers();
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("service_gid", "user_activate_in_search")).setup();
        Driver.waitUntil(() -> Driver.texts(controller.get()).contains("Activation in search"));
        controller.destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }
}
