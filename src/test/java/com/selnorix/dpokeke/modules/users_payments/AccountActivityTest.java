/*
 * Checks the account screen's list of the balance and bought items against the fake server.
 * Purchases are made directly through the services and packages API clients; then the screen is
 * opened from the drawer and its rows are read.
 */
package com.selnorix.dpokeke.modules.users_payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.packages.api.PackagesApiClient;
import com.selnorix.dpokeke.modules.packages.handlers.PackagesResponseHandler;
import com.selnorix.dpokeke.modules.services.api.ServicesApiClient;
import com.selnorix.dpokeke.modules.services.handlers.ServicesResponseHandler;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

@RunWith(AppRunner.class)
public class AccountActivityTest {
    @Test
    public void accountShowsTheBalanceAndActivatesABoughtService() {
        // With a balance of 10, buying up_in_search leaves $8 on screen, so the service costs 2.
        SignedIn.setBalance(1, 10);
        SignedIn.as("anna@example.com", "anna123");
        final boolean[] bought = new boolean[1];
        ServicesApiClient.getInstance().payment("up_in_search", false, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                bought[0] = true;
            }
        });
        Driver.waitUntil(() -> bought[0]);

        AccountActivity account = SignedIn.open(AccountActivity.class, R.id.nav_account);
        final RecyclerView list = (RecyclerView) account.findViewById(R.id.account_list);
        // The list has two rows, and row 1 is the bought service.
        Driver.waitUntil(() -> list.getChildCount() == 2);
        assertTrue(Driver.texts(account).contains("$8"));
        assertTrue(Driver.texts(account).contains("Lift up in search"));

        // Activating hides the activate button and shows the activated mark. The balance stays at
        // 8, so activation charges nothing more.
        list.getChildAt(1).findViewById(R.id.activate).performClick();
        Driver.waitUntil(() -> list.getChildAt(1).findViewById(R.id.activated).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.activate).getVisibility());
        assertEquals(8, SignedIn.balance(1), 0);
    }

    @Test
    public void eachBoughtPackageShowsItsName() {
        // A balance of 12 pays for two starter packs. The handler counts to 2 only if both
        // payments succeed.
        SignedIn.setBalance(1, 12);
        SignedIn.as("anna@example.com", "anna123");
        final int[] bought = new int[1];
        for (int i = 0; i < 2; i++) {
            PackagesApiClient.getInstance().payment("starter", new PackagesResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {
                    bought[0]++;
                }
            });
        }
        Driver.waitUntil(() -> bought[0] == 2);

        AccountActivity account = SignedIn.open(AccountActivity.class, R.id.nav_account);
        final RecyclerView list = (RecyclerView) account.findViewById(R.id.account_list);
        // Waits for more than three rows before counting the two Starter pack texts.
        Driver.waitUntil(() -> list.getChildCount() > 3);
        assertEquals(2, Collections.frequency(Driver.texts(account), "Starter pack"));
    }
}
