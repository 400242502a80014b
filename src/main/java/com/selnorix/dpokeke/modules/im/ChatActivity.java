/*
 * Shows the conversation with one contact, sends typed messages and keeps polling for new ones.
 * onCreate reads the contact from the intent extras, cancels that contact's pending notification,
 * sets the backend timeout and calls populateData to load the history. When the load succeeds, a
 * ChatRequest is built that starts after the newest shown message and is registered with
 * BackendManager. ChatRequest.handler turns each response into ChatMessage objects and posts them
 * to the main thread, where addMessages appends them and moves the request's from id forward.
 * onDestroy restores the timeout and removes the request; static fields hold the open contact id,
 * whether the screen is in the foreground, and the pending notification ids.
 */
package com.selnorix.dpokeke.modules.im;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.util.Utils;
import com.selnorix.backend.models.ARequest;
import com.selnorix.backend.models.BackendManager;
import com.selnorix.dpokeke.modules.im.adapters.ChatAdapter;
import com.selnorix.dpokeke.modules.im.api.ImApiClient;
import com.selnorix.dpokeke.modules.im.handlers.ImResponseHandler;
import com.selnorix.dpokeke.modules.im.models.ChatMessage;
import com.selnorix.dpokeke.modules.im.models.ImStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ChatActivity extends BaseActivity {

    // Constants

    private static final int notifyStartIdsForMessages = 10000000;

    /**
     * Upper bound on how many messages from the initial load go into the adapter; it is static but
     * not final.
     */
    private static int SHOWED_LIMIT = 500;

    // View

    private RecyclerView mChat;
    private EditText mMessage;
    private Button mSend;

    // Variables
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;
    /**
     * Passed to BackendManager.setTimeout while this screen is open; onDestroy calls resetTimeout
     * to restore the default.
     */
    private final int BACKEND_TIMEOUT = 1;

    /**
     * Id of the newest message from the last polled batch, written only by addMessages.
     */
    private int lastId = 0;

    /**
     * Polling request; it stays null until the initial load succeeds, and addMessages updates its
     * from id.
     */
    private ChatRequest mRequest;

    /**
     * Created at field initialisation so it already exists when onCreate attaches it to the
     * RecyclerView.
     */
    private ChatAdapter adapter = new ChatAdapter();

    /**
     * Id of the contact whose chat is open, taken from the "contact_id" extra; 0 means none was
     * given.
     */
    public static int contactId = 0;

    /**
     * True between onResume and onPause, false otherwise.
     */
    public static boolean active = false;

    /**
     * Pending notification ids, each being notifyStartIdsForMessages plus a contact id; it may be
     * null, so every use checks it first.
     */
    public static ArrayList<Integer> dialogUserIdsForNotify;

    /**
     * Read from the "from_notification" extra; it decides where onBackPressed goes.
     */
    private boolean fromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All view binding and loading happen only when checkUserLogin(true) returns true.
        if (checkUserLogin(true)) {

            // Chat
            mChat = (RecyclerView) findViewById(R.id.chat);
            mChat.setHasFixedSize(true);

            // Adapter
            mChat.setAdapter(adapter);

            // Initialize
            mMessage = (EditText) findViewById(R.id.message);

            // Initialize
            mSend = (Button) findViewById(R.id.send);
            mSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sending
                    attemptSend();
                }
            });

            // Set layout manager to position the items
            setRecyclerViewLayout();

            // Without extras no contact can be chosen, so the contact list is opened and setup
            // stops here.
            final Bundle extras = getIntent().getExtras();
            if (extras == null) {
                Base.getInstance().startModuleActivity("im", "ImActivity");
                return;
            }
            // A missing or zero id also opens the contact list.
            contactId = extras.getInt("contact_id", 0);
            if (contactId == 0) {
                Base.getInstance().startModuleActivity("im", "ImActivity");
            }
            // Notification ids are offset by a fixed base, so contact 42 maps to 10000042.
            int notif_id = notifyStartIdsForMessages + contactId;
            if(dialogUserIdsForNotify != null) {
                // A matching notification is cancelled in the system and dropped from the list, so
                // it is not cancelled twice.
                if (dialogUserIdsForNotify.contains(notif_id)) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(notif_id);
                    Integer notif_id_index = dialogUserIdsForNotify.indexOf(notif_id);
                    // Casting to int selects ArrayList.remove(int index) rather than
                    // remove(Object), so the element at that position is removed.
                    dialogUserIdsForNotify.remove((int) notif_id_index);
                }
            }

            BackendManager.getInstance().setTimeout(BACKEND_TIMEOUT);

            // Any exception while setting the title is swallowed, so setup continues.
            try {
                getSupportActionBar().setTitle(extras.getString("contact_name"));
            } catch (Exception ignored) {

            }

            fromNotification = extras.getBoolean("from_notification", false);

            // Get chat
            populateData();
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_chat;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {

        // When the chat was opened from a notification, History is cleared and the contact list is
        // opened instead of returning to the previous screen.
        if(fromNotification){
            History.getInstance().clear();
            Base.getInstance().startModuleActivity("im", "ImActivity");
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Loads the chat messages and starts polling for new ones.
     */
    public void populateData() {

        // Show a progress spinner
        showProgress(true);

        // Get messages
        ImApiClient.getInstance().getMessages(contactId, new ImResponseHandler() {
            @Override
            public void onSuccess(ChatMessage[] messages, ImStatus im_status) {

                // UI
                if (ChatActivity.this != null) {

                    // Hide progress
                    showProgress(false);

                    if (messages.length > SHOWED_LIMIT) {
                        // Keeps exactly SHOWED_LIMIT entries: with 600 messages it takes indices
                        // 100 through 599.
                        messages = Arrays.asList(messages).subList(Math.max(messages.length - SHOWED_LIMIT, 0), messages.length).toArray(new ChatMessage[0]);
                    }

                    // Update data
                    adapter.updateData(messages);

                    // Scroll to last message
                    mChat.scrollToPosition(adapter.getItemCount() - 1);

                    // Request
                    int fromId = 0;
                    // The newest loaded message's id becomes the polling start; an empty history
                    // starts polling from 0.
                    if (messages.length > 0) {
                        fromId = messages[messages.length - 1].getId();
                    }
                    // The request holds this activity so that its handler can call addMessages.
                    mRequest = new ChatRequest(ChatActivity.this, contactId, fromId);

                    // Add request, unless the screen was destroyed before the load came back
                    if (!isDestroyed()) {
                        BackendManager.addRequest(mRequest);
                    }
                }
            }

            @Override
            public void onFailure(String[] messages) {

                // UI
                if (ChatActivity.this != null) {

                    // Hide progress
                    showProgress(false);

                    // Show messages
                    showMessages(messages);
                }
            }
        });
    }

    /**
     * Sets up the RecyclerView layout manager.
     */
    private void setRecyclerViewLayout() {

        // Orientation
        int orientation = getResources().getConfiguration().orientation;

        // Both column constants are 1, so the grid is a single vertical column in either
        // orientation.
        int number_of_columns = 1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            number_of_columns = COLUMN_OF_LANDSCAPE;
        } else {
            number_of_columns = COLUMN_OF_PORTRAIT;
        }

        // Layout manager
        GridLayoutManager manager = new GridLayoutManager(this, number_of_columns, GridLayoutManager.VERTICAL, false);

        // Set layout manager
        mChat.setLayoutManager(manager);
    }

    /**
     * Sends the entered message. If the message is empty, an error is
     * shown and nothing is sent.
     */
    private void attemptSend() {

        // Get message
        String message = mMessage.getText().toString();

        // Check message
        if (TextUtils.isEmpty(message)) {
            // The error text comes from LanguagePages, with the string resource as the fallback.
            mMessage.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            mMessage.requestFocus();
        } else {

            // Message
            Log.d("Message", "Message = " + message);
            // The message is added locally before the server answers and has no id yet; on failure
            // it stays in the list and the input keeps its text.
            final ChatMessage nMessage = new ChatMessage();
            nMessage.setType(ChatMessage.Type.OUTPUT);
            nMessage.setText(message);
            nMessage.setNotified(false);
            nMessage.setRead(false);
            adapter.addMessage(nMessage);

            // Scroll to last message
            mChat.scrollToPosition(adapter.getItemCount() - 1);

            // Send message, escaped; the local copy above keeps the text as typed
            ImApiClient.getInstance().postMessage(contactId, StringEscapeUtils.escapeJava(message), new ImResponseHandler() {
                @Override
                public void onSuccess(int message_id, ChatMessage[] messages, ImStatus im_status) {

                    // UI
                    if (ChatActivity.this != null) {

                        // Update data
                        if (message_id > 0) {
                            // A positive message_id is stored on the local copy; zero or a
                            // negative value removes that copy from the adapter.
                            nMessage.setId(message_id);
                        } else {
                            adapter.removeMessage(nMessage);
                        }

                        // Clear message text
                        mMessage.setText("");
                    }
                }

                @Override
                public void onFailure(String[] messages) {

                    // UI
                    if (ChatActivity.this != null) {
                        showMessages(messages);
                    }
                }
            });
        }
    }

    /**
     * Add messages
     * @param messages
     */
    public void addMessages(ChatMessage[] messages) {

        // Add
        adapter.addMessages(messages);

        // Scroll to last message
        mChat.scrollToPosition(adapter.getItemCount() - 1);

        // Last id
        int last_id = 0;
        if (messages.length > 0) {
            // The polling start is taken from the newest (last) message of the batch; an empty
            // batch sets it to 0.
            last_id = messages[messages.length - 1].getId();
        }
        // Stores the new from id; for example, a batch ending with id 57 makes the next getData
        // send from_id 57.
        lastId = last_id;

        // Request
        mRequest.setFromId(lastId);
    }

    /*
        Languages
    */

    @Override
    protected LanguagePages setLangs() {

        // UI
        return super.setLangs();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every item in the options menu before the base class prepares it.
        int size = menu.size();
        for (int y = 0; y < size; y++) {
            MenuItem item = menu.getItem(y);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);

    }

    /*
        Runnable Request
    */

    public class ChatRequest extends ARequest {

        // Data
        private ChatActivity activity;
        /**
         * Contact being polled, copied at construction and independent of the static field.
         */
        private int contactId;
        /**
         * Starting message id sent as from_id; addMessages moves it forward after each batch.
         */
        private int fromId;

        public void setFromId(int fromId) {
            this.fromId = fromId;
        }

        public ChatRequest(ChatActivity activity, int contactId, int fromId) {
            super();
            this.activity = activity;
            this.contactId = contactId;
            this.fromId = fromId;
        }

        /**
         * Parses the response into ChatMessage objects and hands any non-empty batch to the
         * activity on the main thread.
         */
        @Override
        public void handler(Map<String, Object> resp) {

            // Format
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // IM status
            Map<String, Object> status_resp = (Map<String, Object>) resp.get("im_status");
            // IM status is built from the "im_on" key of the "im_status" map.
            final ImStatus im_status = new ImStatus();
            im_status.setEnabled(Utils.toBoolean(status_resp.get("im_on")));

            // Messages
            ArrayList<Map<String, Object>> messages_resp = (ArrayList<Map<String, Object>>) resp.get("messages");
            // A missing "messages" entry is treated as an empty list, so nothing is posted.
            if (messages_resp == null) {
                messages_resp = new ArrayList<Map<String, Object>>();
            }
            final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
            for (Map<String, Object> nMessage_resp : messages_resp) {
                ChatMessage nMessage = new ChatMessage();
                try {
                    // A date that cannot be parsed is reported at PARSE level; the message is
                    // still kept with no creation date set.
                    nMessage.setDateCreated(sdf.parse(String.valueOf(nMessage_resp.get("date_add"))));
                } catch (Exception e) {
                    Base.crashReport(e, CrashLoggingLevel.PARSE);
                }
                nMessage.setFormatDateCreated(String.valueOf(nMessage_resp.get("date_add_format")));
                // A missing id turns into the string "null", and parseInt then throws
                // NumberFormatException, which ends the handler.
                nMessage.setId(Integer.parseInt(String.valueOf(nMessage_resp.get("id"))));
                // A "dir" of "o" marks an outgoing message and "i" an incoming one; any other
                // value leaves the type null.
                if (String.valueOf(nMessage_resp.get("dir")).equals("o")) {
                    nMessage.setType(ChatMessage.Type.OUTPUT);
                }
                if (String.valueOf(nMessage_resp.get("dir")).equals("i")) {
                    nMessage.setType(ChatMessage.Type.INPUT);
                }
                // Messages without a type are skipped; for the rest, flags of 1 set notified or
                // read, and any other number clears them.
                if (nMessage.getType() != null) {
                    nMessage.setText(String.valueOf(nMessage_resp.get("text")));
                    nMessage.setNotified(Integer.parseInt(String.valueOf(nMessage_resp.get("is_notified"))) == 1);
                    nMessage.setRead(Integer.parseInt(String.valueOf(nMessage_resp.get("is_read"))) == 1);

                    messages.add(nMessage);
                }
            }

            // UI
            if (messages.size() > 0) {
                // Views may only be touched on the main thread, so the batch is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        // UI
                        activity.addMessages(messages.toArray(new ChatMessage[0]));
                    }
                });
            }
        }

        /**
         * Builds the parameters for each poll; from_id reflects the latest setFromId call.
         */
        @Override
        public Map<String, Object> getData() {

            // Data
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("module", "im");
            params.put("model", "im_messages_model");
            params.put("method", "getNewMessages");
            params.put("contact_id", contactId);
            params.put("from_id", fromId);

            return params;
        }

        @Override
        public String getName() {

            // Name under which BackendManager knows this request.
            return "im";
        }
    }

    /*
        Cycle
    */

    @Override
    public void onResume() {

        // Base
        super.onResume();

        // Active
        active = true;
    }

    @Override
    public void onPause() {

        // Base
        super.onPause();

        // Active
        active = false;
    }

    @Override
    public void onTrimMemory(int level) {

        // Base
        super.onTrimMemory(level);
    }

    /**
     * Restores the backend timeout, removes the polling request from BackendManager and empties
     * the adapter before the base teardown.
     */
    @Override
    protected void onDestroy() {

        // Backend
        BackendManager.getInstance().resetTimeout();

        // Backend
        BackendManager.removeRequest(mRequest);

        // Adapter
        adapter.clearData();

        // Base
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
