package com.selnorix.dpokeke.modules.packages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users_payments.SignedIn;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(null, Driver.nextStarted());

        SignedIn.setBalance(1, 10);
        payment.findViewById(R.id.write_off).performClick();
        Driver.waitUntil(() -> Driver.texts(payment).contains("The package is bought"));
        assertEquals(4, SignedIn.balance(1), 0);
        // as when bought alone, its activation in search activates the profile
        synchronized (ApiServer.class) {
            assertEquals("1", ApiServer.state().account(1).field("activity"));
        }
    }
}
