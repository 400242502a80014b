/*
 * Tests kisses: picking and sending one from a profile, the error for sending with none picked,
 * and the paged inbox opened from the drawer. sendKissTo opens the send screen and waits for its
 * choices. kissesSent counts what the server stored, read under the ApiServer class lock. Results
 * are checked both on the server and on the receiving user's menu indicator or inbox.
 */
package com.selnorix.dpokeke.modules.kisses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.selnorix.Driver;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.models.MainMenu;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.KissesEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;


@RunWith(AppRunner.class)
public class KissesTest {

    /**
     * The wait ensures the kiss choices have loaded before a test taps them.
     */
    private static SendKissActivity sendKissTo(int userId) {
        SendKissActivity send = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SendKissActivity.class).putExtra("user_id", userId));
        Driver.waitUntil(() -> ((ViewGroup) send.findViewById(R.id.kisses_container)).getChildCount() > 0);
        return send;
    }

    private static int kissesSent() {
        synchronized (ApiServer.class) {
            return ApiServer.state().part(KissesEndpoints.Kisses.class).sent.size();
        }
    }

    @Test
    public void aPickedKissWithACommentReachesTheReceiversCounter() {
        Driver.signIn("anna@example.com", "anna123");
        Social.menu(Social.profile(2), R.id.action_send_kiss);
        SendKissActivity send = Driver.follow(SendKissActivity.class);
        Driver.waitUntil(() -> ((ViewGroup) send.findViewById(R.id.kisses_container)).getChildCount() > 0);
        ViewGroup row = (ViewGroup) ((ViewGroup) send.findViewById(R.id.kisses_container)).getChildAt(0);
        // The first row of choices holds four kisses, and the one at index 1 is picked.
        assertEquals(4, row.getChildCount());
        row.getChildAt(1).performClick();
        ((EditText) send.findViewById(R.id.comment_kiss)).setText("Hello Boris");
        send.findViewById(R.id.btn_send).performClick();
        Driver.waitUntil(send::isFinishing);
        synchronized (ApiServer.class) {
            KissesEndpoints.Kiss kiss = ApiServer.state().part(KissesEndpoints.Kisses.class).sent.get(0);
            // The pick at index 1 is stored as image 2, sent from user 1 to user 2 with the
            // comment.
            assertEquals("2 1 2 Hello Boris", kiss.image.id + " " + kiss.from + " " + kiss.to + " " + kiss.message);
        }

        Driver.signIn("boris@example.com", "boris123");
        // After signing in as user 2, the kisses indicator must reach 1.
        Driver.waitUntil(() -> "1".equals(MainMenu.getInstance().getIndicator("kisses")));
    }

    @Test
    public void sendingWithNoKissPickedShowsItsErrorAndSendsNothing() {
        Driver.signIn("anna@example.com", "anna123");
        SendKissActivity send = sendKissTo(2);
        send.findViewById(R.id.btn_send).performClick();
        // With nothing picked, a toast shows, the screen stays open and nothing is stored.
        assertEquals("Pick a kiss to send", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        assertEquals(0, kissesSent());
    }

    @Test
    public void theDrawerItemListsKissesForMeMarkedNewPageByPage() {
        Driver.signIn("boris@example.com", "boris123");
        // one after another, each after the previous answer, so that they are stored in this order
        for (int i = 1; i <= 11; i++) {
            RequestParams params = new RequestParams();
            params.put("kiss", "1");
            // object_id 1 addresses every kiss to user 1, the user who later opens the inbox.
            params.put("object_id", 1);
            params.put("message", "Hi " + i);
            ApiClient.getInstance().post("kisses/setKisses/", params, new ApiResponseHandler());
            final int sent = i;
            // Waiting for the stored count before the next post keeps the eleven kisses in send
            // order.
            Driver.waitUntil(() -> kissesSent() == sent);
        }

        Driver.signIn("anna@example.com", "anna123");
        ApplicationDating.getInstance().onNavigationItemSelected(new RoboMenuItem(R.id.nav_kisses), null);
        KissesActivity kisses = Driver.follow(KissesActivity.class);
        // The first page shows the newest kiss and not "Hi 1"; texts are compared whole, so "Hi
        // 11" does not count as "Hi 1".
        Driver.waitUntil(() -> Driver.texts(kisses).containsAll(java.util.Arrays.asList("Kisses for me", "Boris", "Hi 11", "No kisses yet")));
        RecyclerView inbox = (RecyclerView) kisses.findViewById(R.id.kisses_list);
        // The kisses are unread, so the top row carries the new mark.
        assertTrue(inbox.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.new_kiss_mark).getVisibility() == View.VISIBLE);
        assertFalse(Driver.texts(kisses).contains("Hi 1"));

        inbox.scrollToPosition(10);
        Driver.waitUntil(() -> inbox.findViewHolderForAdapterPosition(10) != null);
        inbox.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.btMore).performClick();
        // 10 kisses plus the more row at position 10 form the first page, and the click adds the
        // eleventh kiss, giving 12 items.
        Driver.waitUntil(() -> inbox.getAdapter().getItemCount() == 12);
    }
}
