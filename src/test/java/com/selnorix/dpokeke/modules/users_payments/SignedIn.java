package com.selnorix.dpokeke.modules.users_payments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.application.BaseActivity;
import com.selnorix.dpokeke.application.FeedbackActivity;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.server.ApiServer;
import com.selnorix.server.PaymentsEndpoints;

import org.robolectric.shadows.ShadowDialog;

import java.util.Date;


/** Test helpers of the paid screens: a user signed in through the app, balances set by test code only. */
public final class SignedIn {
    private SignedIn() {
    }

    /** Signs in as the app does, then waits for the balance. */
    public static void as(String email, String password) {
        Driver.signIn(email, password);
        final double balance;
        synchronized (ApiServer.class) {
            balance = ApiServer.state().accountByEmail(email).balance;
        }
        // the app's own polling brings the balance
        Driver.waitUntil(() -> AuthUser.getInstance().getAccount() == balance);
    }

    public static void setBalance(int userId, double balance) {
        synchronized (ApiServer.class) {
            ApiServer.state().account(userId).balance = balance;
        }
    }

    public static double balance(int userId) {
        synchronized (ApiServer.class) {
            return ApiServer.state().account(userId).balance;
        }
    }

    /** Gives the user a membership for a month, as test code alone may. */
    public static void setMembership(int userId, String gid) {
        synchronized (ApiServer.class) {
            PaymentsEndpoints.Bought bought = ApiServer.state().part(PaymentsEndpoints.Bought.class);
            bought.groups.put(userId, gid);
            bought.groupsTill.put(userId, new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        }
    }

    /** Buys the Gold membership with the balance, from the drawer's services through its group screen. */
    public static void buyGold() {
        ServicesActivity services = open(ServicesActivity.class, R.id.nav_services);
        ServicesActivityTest.memberships(services).getChildAt(1).findViewById(R.id.membership_box).performClick();
        GroupActivity group = Driver.follow(GroupActivity.class);
        Driver.waitUntil(() -> ((TextView) group.findViewById(R.id.buyBtn)).getText().length() > 0);
        group.findViewById(R.id.buyBtn).performClick();
        confirm();
        Driver.follow(ServicesActivity.class);
    }

    /** Opens a screen with its drawer item, from another signed-in screen. */
    public static <T extends Activity> T open(Class<T> screen, int navItem) {
        BaseActivity from = Driver.launch(FeedbackActivity.class);
        NavigationView nav = (NavigationView) from.findViewById(com.selnorix.application.R.id.nav_view);
        from.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        return Driver.follow(screen);
    }

    /** Confirms the dialog shown last. */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
