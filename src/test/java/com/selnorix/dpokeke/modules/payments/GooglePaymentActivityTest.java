/*
 * Opens the in-app store from the account screen's balance block and checks that it lists two
 * products and that a refused purchase neither starts a screen nor changes account 1's balance of
 * 0.
 */
package com.selnorix.dpokeke.modules.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users_payments.AccountActivity;
import com.selnorix.dpokeke.modules.users_payments.SignedIn;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class GooglePaymentActivityTest {
    @Test
    public void theStoreListsTheProductsAndARefusedPurchaseAddsNothing() {
        SignedIn.as("anna@example.com", "anna123");
        AccountActivity account = SignedIn.open(AccountActivity.class,
                com.selnorix.dpokeke.modules.users_payments.R.id.nav_account);
        Driver.waitUntil(() -> account.findViewById(com.selnorix.dpokeke.modules.users_payments.R.id.account_block) != null);
        account.findViewById(com.selnorix.dpokeke.modules.users_payments.R.id.account_block).performClick();

        final GooglePaymentActivity store = Driver.follow(GooglePaymentActivity.class);
        final ListView products = (ListView) store.findViewById(R.id.lvProductList);
        // The list's children are the product rows, so waiting for two children waits for both
        // products.
        Driver.waitUntil(() -> products.getChildCount() == 2);
        assertTrue(Driver.texts(store).contains("50 credits"));

        products.performItemClick(products.getChildAt(0), 0, 0);
        Driver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the start of the toast text is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase refused"));
        assertEquals(null, Driver.nextStarted());
        assertEquals(0, SignedIn.balance(1), 0);
    }
}
