/*
 * Tests the messaging screens: the contact list, the chat's send, validation and poll for new
 * messages, the payment gate without a membership, and the notification for messages arriving
 * while no chat is open. Tests set server state through ImEndpoints and the SignedIn membership
 * helpers, then drive the activities and wait on their texts. Server messages are read and added
 * only under the ApiServer class lock. Two tests read private fields by reflection: the chat's
 * current poll request and the backend manager's request list. These show where polling goes on
 * from, and that it stops.
 */
package com.selnorix.dpokeke.modules.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.selnorix.Driver;
import com.selnorix.application.models.Messages;
import com.selnorix.backend.models.BackendManager;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.modules.users_payments.SignedIn;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.ImEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppRunner.class)
public class ImTest {

    /** Anna, with a membership that gives messages. */
    private static void signInWithMessages() {
        SignedIn.setMembership(1, "gold");
        Driver.signIn("anna@example.com", "anna123");
    }

    private static ChatActivity openChat(int contactId, String contactName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        return Driver.launch(intent);
    }

    /**
     * Copies the messages sent by one user into a new list under the lock, so callers check count
     * and content without holding it.
     */
    private static List<ImEndpoints.Message> sent(int from) {
        List<ImEndpoints.Message> sent = new ArrayList<>();
        synchronized (ApiServer.class) {
            for (ImEndpoints.Message message : ImEndpoints.messages(ApiServer.state()).messages) {
                if (message.from == from) sent.add(message);
            }
        }
        return sent;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    @Test
    public void theDrawerItemListsTheContactsAndARowOpensTheChat() {
        signInWithMessages();
        // Selecting the drawer item through the application's handler, with a fake menu item,
        // starts the contact list.
        ApplicationDating.getInstance().onNavigationItemSelected(
                new RoboMenuItem(com.selnorix.dpokeke.R.id.nav_messages), null);
        ImActivity im = Driver.follow(ImActivity.class);
        // The list shows the seeded contact together with the text "1".
        Driver.waitUntil(() -> Driver.texts(im).containsAll(Arrays.asList("Boris", "1")));

        RecyclerView contacts = (RecyclerView) im.findViewById(R.id.contacts);
        contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contact_card).performClick();
        ChatActivity chat = Driver.follow(ChatActivity.class);
        Driver.waitUntil(() -> Driver.texts(chat).containsAll(Arrays.asList("Boris", "Hi Anna!")));
    }

    @Test
    public void aSentMessageReachesTheContactAndHisAnswerArrivesByThePoll() {
        signInWithMessages();
        ChatActivity chat = openChat(2, "Boris");
        Driver.waitUntil(() -> Driver.texts(chat).contains("Hi Anna!"));

        // Non-ASCII letters, quotes, a dash and a newline check that the text reaches the server
        // and comes back unchanged.
        send(chat, "Grüße from \"Kiel\" –\nsee you");
        // The wait covers both the server storing one message and the field being cleared after
        // the send.
        Driver.waitUntil(() -> sent(1).size() == 1 && ((EditText) chat.findViewById(R.id.message)).getText().length() == 0);
        assertEquals("Grüße from \"Kiel\" –\nsee you", sent(1).get(0).text);
        assertEquals(2, sent(1).get(0).to);
        Driver.waitUntil(() -> Driver.texts(chat).contains("Grüße from \"Kiel\" –\nsee you"));

        synchronized (ApiServer.class) {
            // This message from user 2 to user 1 is added only on the server, so it can reach the
            // chat only by its poll.
            ImEndpoints.messages(ApiServer.state()).add(2, 1, "Hello Anna", ImEndpoints.now());
        }
        Driver.waitUntil(() -> Driver.texts(chat).contains("Hello Anna"));
    }

    @Test
    public void anEmptyMessageShowsTheFieldErrorAndIsNotSent() {
        signInWithMessages();
        ChatActivity chat = openChat(2, "Boris");
        Driver.waitUntil(() -> Driver.texts(chat).contains("Hi Anna!"));

        // Empty text fails the check inside the click itself, so the field error is asserted at
        // once without a wait.
        send(chat, "");
        assertNotNull(((EditText) chat.findViewById(R.id.message)).getError());
        assertEquals(0, sent(1).size());
    }

    @Test
    public void withoutAMembershipTheListAsksForPaymentAndTheGoldOneLetsAMessageThrough() {
        // Only a balance is set here, with no membership.
        SignedIn.setBalance(1, 10);
        SignedIn.as("anna@example.com", "anna123");
        ImActivity im = Driver.launch(ImActivity.class);
        final List<String> queued = new ArrayList<>();
        // Collects what the message queue gives on each try until at least one text has arrived.
        // addAll is true only when something was added.
        Driver.waitUntil(() -> queued.addAll(Arrays.asList(Messages.getInstance().get())) || !queued.isEmpty());
        assertEquals(Arrays.asList("Please purchase service"), queued);
        // The contact list still loads its one contact; only sending is gated.
        assertEquals(View.GONE, im.findViewById(R.id.no_contacts_layout).getVisibility());
        assertEquals(1, ((RecyclerView) im.findViewById(R.id.contacts)).getAdapter().getItemCount());

        ChatActivity chat = openChat(2, "Boris");
        send(chat, "Hi");
        // Sending without a membership shows the payment text in the chat and stores nothing.
        Driver.waitUntil(() -> Driver.texts(chat).contains("Please purchase service"));
        assertEquals(0, sent(1).size());

        // After buying gold, a newly opened chat loads the history and its send goes through.
        SignedIn.buyGold();
        ChatActivity paid = openChat(2, "Boris");
        Driver.waitUntil(() -> Driver.texts(paid).contains("Hi Anna!"));
        send(paid, "Hi");
        Driver.waitUntil(() -> sent(1).size() == 1);
    }

    @Test
    public void thePollAppendsOnlyTheNewMessagesAndGoesOnFromTheNewest() throws Exception {
        signInWithMessages();
        ChatActivity chat = openChat(2, "Boris");
        Driver.waitUntil(() -> Driver.texts(chat).contains("Hi Anna!"));

        int newest;
        synchronized (ApiServer.class) {
            ImEndpoints.messages(ApiServer.state()).add(2, 1, "One", ImEndpoints.now());
            // The id of the second added message is the newest the chat should poll from.
            newest = ImEndpoints.messages(ApiServer.state()).add(2, 1, "Two", ImEndpoints.now()).id;
        }
        Driver.waitUntil(() -> Driver.texts(chat).contains("Two"));
        Field request = ChatActivity.class.getDeclaredField("mRequest");
        request.setAccessible(true);
        // After showing the new messages, the chat's poll request asks for messages from that
        // newest id.
        assertEquals(newest, ((ChatActivity.ChatRequest) request.get(chat)).getData().get("from_id"));

        synchronized (ApiServer.class) {
            ImEndpoints.messages(ApiServer.state()).add(2, 1, "Three", ImEndpoints.now());
        }
        Driver.waitUntil(() -> Driver.texts(chat).contains("Three"));
        List<String> texts = Driver.texts(chat);
        // The next poll must not repeat "Two", and the order from history to newest is kept.
        assertEquals(1, texts.stream().filter("Two"::equals).count());
        assertTrue(texts.indexOf("Hi Anna!") < texts.indexOf("One") && texts.indexOf("Two") < texts.indexOf("Three"));
    }

    @Test
    public void aChatLeftBeforeItsFirstLoadLeavesNoPoll() throws Exception {
        signInWithMessages();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact_id", 2)).create();
        controller.destroy();
        RecyclerView messages = (RecyclerView) controller.get().findViewById(R.id.chat);
        // The load still answers and fills the list, so any poll it would start has had its
        // chance.
        Driver.waitUntil(() -> messages.getAdapter().getItemCount() > 0);
        Field request = ChatActivity.class.getDeclaredField("mRequest");
        request.setAccessible(true);
        Field requests = BackendManager.class.getDeclaredField("requests");
        requests.setAccessible(true);
        // The destroyed chat's poll request must not sit in the backend manager's request list.
        assertFalse(((List<?>) requests.get(BackendManager.getInstance())).contains(request.get(controller.get())));
    }

    @Test
    public void aNewMessageOutsideTheChatGivesANotificationNamingTheLatestSender() {
        Driver.signIn("anna@example.com", "anna123");
        synchronized (ApiServer.class) {
            // No membership is set and no chat is open. Messages from users 3 and 2 arrive, and
            // the second carries the later timestamp.
            ImEndpoints.messages(ApiServer.state()).add(3, 1, "Hello?", "2024-09-30 10:00:00");
            ImEndpoints.messages(ApiServer.state()).add(2, 1, "Are you there?", "2024-10-01 10:00:00");
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Driver.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification text names the sender of the later message.
        assertEquals("New message from Boris", shadowOf(notification).getContentText().toString());
    }
}
