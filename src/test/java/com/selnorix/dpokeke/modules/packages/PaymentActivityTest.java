/*
 * Tests buying a package from account 1's balance: refused without funds, bought once the balance
 * is set, and nothing bought when the package id is unknown. SignedIn sets and reads the balance;
 * the last test builds the activity through an ActivityController so it can destroy it and compare
 * AuthUser's observer count before and after.
 */
package com.selnorix.dpokeke.modules.packages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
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
    @Test
    public void aPackageIsRefusedWithoutBalanceAndBoughtWithIt() {
        SignedIn.as("anna@example.com", "anna123");
        final PaymentActivity payment = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("package_gid", "starter"));
        Driver.waitUntil(() -> Driver.texts(payment).contains("Starter pack"));
        payment.findViewById(R.id.write_off).performClick();
        Driver.waitUntil(() -> Driver.texts(payment).contains("Not enough money on your account"));
        // A refused purchase starts no other screen.
        assertEquals(null, Driver.nextStarted());

        // With a balance of 10 the same click buys; the 4 left means the starter pack cost 6.
        SignedIn.setBalance(1, 10);
        payment.findViewById(R.id.write_off).performClick();
        Driver.waitUntil(() -> Driver.texts(payment).contains("The package is bought"));
        // A delta of 0 makes the balance exactly 4.
        assertEquals(4, SignedIn.balance(1), 0);
        // as when bought alone, its activation in search activates the profile
        synchronized (ApiServer.class) {
            assertEquals("1", ApiServer.state().account(1).field("activity"));
        }
    }

    @Test
    public void aPackageThatDoesNotLoadBuysNothingAndTheClosedScreenIsReleased() {
        SignedIn.as("anna@example.com", "anna123");
        // The count taken before the screen opens is the baseline that destroying the screen must
        // restore.
        int observers = AuthUser.getInstance().countObservers();
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtra("package_gid", "none")).setup();
        final PaymentActivity payment = controller.get();
        Driver.waitUntil(() -> Driver.texts(payment).contains("Package not found"));
        payment.findViewById(R.id.write_off).performClick();
        // With no package loaded, the buy button starts nothing.
        assertEquals(null, Driver.nextStarted());

        controller.destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }
}
