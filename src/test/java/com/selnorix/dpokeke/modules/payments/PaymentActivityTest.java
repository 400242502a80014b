/*
 * Reaches the card payment screen from a package's add-money button through the payment systems
 * list, then checks three outcomes of the form in turn. An amount of only a dot is rejected as
 * empty, a card number failing the check is rejected, and a card that passes is declined, leaving
 * account 1's balance at 0.
 */
package com.selnorix.dpokeke.modules.payments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users_payments.PaymentSystemsActivity;
import com.selnorix.dpokeke.modules.users_payments.SignedIn;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class PaymentActivityTest {
    /**
     * Sets the text of an input field on the card screen by its id.
     */
    private static void type(PaymentActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aCardIsCheckedAndItsPaymentRefusedAddsNothing() {
        SignedIn.as("anna@example.com", "anna123");
        final com.selnorix.dpokeke.modules.packages.PaymentActivity pack = Driver.launch(new Intent(
                RuntimeEnvironment.getApplication(), com.selnorix.dpokeke.modules.packages.PaymentActivity.class)
                .putExtra("package_gid", "starter"));
        Driver.waitUntil(() -> Driver.texts(pack).contains("Starter pack"));
        pack.findViewById(com.selnorix.dpokeke.modules.packages.R.id.packages_add_money).performClick();
        PaymentSystemsActivity systems = Driver.follow(PaymentSystemsActivity.class);
        systems.findViewById(com.selnorix.dpokeke.modules.users_payments.R.id.stripe).performClick();

        final PaymentActivity card = Driver.follow(PaymentActivity.class);
        // Two currencies in the spinner show that the screen has loaded its options.
        Driver.waitUntil(() -> ((Spinner) card.findViewById(R.id.currency)).getCount() == 2);
        // A lone dot is no number, so the amount counts as unfilled.
        type(card, R.id.amount, ".");
        card.findViewById(R.id.pay).performClick();
        Driver.waitUntil(() -> Driver.texts(card).contains("Fill in the amount"));

        type(card, R.id.amount, "20");
        // This number differs from the one accepted below only in its last digit, and it is
        // rejected as invalid.
        type(card, R.id.card_number, "4242424242424241");
        type(card, R.id.exp_month, "12");
        type(card, R.id.exp_year, "2099");
        type(card, R.id.cvc, "123");
        card.findViewById(R.id.pay).performClick();
        Driver.waitUntil(() -> Driver.texts(card).contains("The card number that you entered is invalid"));

        type(card, R.id.card_number, "4242424242424242");
        card.findViewById(R.id.pay).performClick();
        // The card that passes the check is still declined, and the balance stays 0.
        Driver.waitUntil(() -> Driver.texts(card).contains("Your card was declined: card payments are not available"));
        assertEquals(0, SignedIn.balance(1), 0);
    }
}
