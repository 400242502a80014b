/*
 * Shows the user's IM contact list. onCreate binds the views, sends the search button to the users
 * module's SearchActivity, sets a one-column layout and calls populateData. populateData fetches
 * contacts through ImApiClient. If IM is disabled it opens MainActivity; an empty result shows the
 * empty-state layout, and otherwise the adapter is filled. A failure flagged as needing a paid
 * service queues a notice and opens the payments services screen. setLangs sets localized texts
 * with resource fallbacks, and ContactListRequest describes the backend call for the contact list.
 */
package com.selnorix.dpokeke.modules.im;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.backend.models.ARequest;
import com.selnorix.dpokeke.modules.im.adapters.ImAdapter;
import com.selnorix.dpokeke.modules.im.api.ImApiClient;
import com.selnorix.dpokeke.modules.im.handlers.ImResponseHandler;
import com.selnorix.dpokeke.modules.im.models.Contact;
import com.selnorix.dpokeke.modules.im.models.ImStatus;

import java.util.HashMap;
import java.util.Map;

public class ImActivity extends BaseActivity {

    // View

    private RecyclerView mContacts;
    /**
     * Text of the empty-state layout, set in setLangs.
     */
    private TextView mNoChats;
    private Button mSearch;
    /**
     * Shown only when a load returns no contacts; it starts hidden.
     */
    private LinearLayout mNoContactsLayout;

    // Variables
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;

    /**
     * Created at field initialisation and attached in onCreate; onDestroy empties it.
     */
    private ImAdapter adapter = new ImAdapter();

    /**
     * Page counter starting at 1, incremented by nextPage and changed by onTrimMemory.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkUserLogin(true)) {

            // Pages
            mNoChats = (TextView) findViewById(R.id.tvNoChats);
            mNoContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
            mNoContactsLayout.setVisibility(View.GONE);
            mSearch = (Button) findViewById(R.id.button_search);
            mSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the user search screen so the user can find someone to chat with.
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });

            // Users
            mContacts = (RecyclerView) findViewById(R.id.contacts);
            mContacts.setHasFixedSize(true);

            // Adapter
            mContacts.setAdapter(adapter);

            // Set layout manager to position the items
            setRecyclerViewLayout();

            // Get contacts
            populateData();
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_im;
    }

    /*
       Menu
    */

    @Override
    protected int getActiveMenuItemId() {

        // Marks the messages entry as active in the navigation menu.
        return R.id.nav_messages;
    }

    /*
        Request
    */

    /**
     * Loads the contact list.
     */
    public void populateData() {

        // Show a progress spinner
        showProgress(true);

        // Get contacts
        ImApiClient.getInstance().getContacts(new ImResponseHandler() {
            @Override
            public void onSuccess(Contact[] contacts, ImStatus im_status) {

                // UI
                if (ImActivity.this != null) {

                    // Hide progress
                    showProgress(false);

                    // When IM is turned off for the account, the app goes to MainActivity instead
                    // of showing contacts.
                    if (!im_status.isEnabled()) {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    } else {
                        // With no contacts the list is hidden and the empty-state layout shown;
                        // otherwise the reverse.
                        if(contacts.length == 0) {
                            mNoContactsLayout.setVisibility(View.VISIBLE);
                            mContacts.setVisibility(View.GONE);
                        }else {
                            mNoContactsLayout.setVisibility(View.GONE);
                            mContacts.setVisibility(View.VISIBLE);

                            // Update data
                            adapter.updateData(contacts, contacts.length);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String[] messages) {

                // UI
                if (ImActivity.this != null) {

                    // Hide progress
                    showProgress(false);

                    // Show messages
                    showMessages(messages);
                }
            }

            // Only a true payService reacts; a false value does nothing, not even hiding the
            // progress.
            @Override
            public void onFailure(Boolean payService) {
                if(payService) {
                    Messages.getInstance().add("Please purchase service");
                    Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
                }
            }
        });
    }

    /*
        Pages
    */

    /**
     * Sets up the RecyclerView layout manager.
     */
    private void setRecyclerViewLayout() {

        // Orientation
        int orientation = getResources().getConfiguration().orientation;

        // Both constants are 1, so the contacts appear as a single vertical column.
        int number_of_columns = 1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            number_of_columns = COLUMN_OF_LANDSCAPE;
        } else {
            number_of_columns = COLUMN_OF_PORTRAIT;
        }

        // Layout manager
        GridLayoutManager manager = new GridLayoutManager(this, number_of_columns, GridLayoutManager.VERTICAL, false);

        // Set layout manager
        mContacts.setLayoutManager(manager);
    }

    /**
     * Moves to the next page and reloads the contacts.
     */
    public void nextPage() {

        // Page
        page++;

        // Get chats
        populateData();
    }

    /*
        Languages
    */

    @Override
    protected LanguagePages setLangs() {

        // UI
        LanguagePages ui = super.setLangs();

        // Actionbar
        getSupportActionBar().setTitle(ui.get("page_im", getTitle().toString()));
        // Uses the "no_messages" key, with the no_contacts string resource as fallback.
        mNoChats.setText(ui.get("no_messages", getString(R.string.no_contacts)));
        // Button label comes from "btn_go_to_search", falling back to the resource string.
        mSearch.setText(ui.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return ui;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every options menu item before the base class prepares the menu.
        int size = menu.size();
        for (int y = 0; y < size; y++) {
            MenuItem item = menu.getItem(y);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);

    }

    /*
        Cycles
    */

    @Override
    public void onTrimMemory(int level) {

        // Base
        super.onTrimMemory(level);

        // Page
        if (level >= TRIM_MEMORY_RUNNING_LOW) {

            // When the level is TRIM_MEMORY_RUNNING_LOW or higher, page is set to a fixed large
            // value.
            page = 1000000;
        }
    }

    /**
     * Clears the adapter before the base and delegate teardown.
     */
    @Override
    protected void onDestroy() {

        // Adapter
        adapter.clearData();

        // Base
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /*
        Runnable Requests
    */

    public class ContactListRequest extends ARequest {

        @Override
        public void handler(Map<String, Object> resp) {
        }

        /**
         * The module, model and method keys identify the backend call; no other parameters are
         * sent.
         */
        @Override
        public Map<String, Object> getData() {

            // Data
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("module", "im");
            params.put("model", "im_contact_list_model");
            params.put("method", "get_contact_list");

            return params;
        }

        @Override
        public String getName() {

            // Name under which BackendManager knows this request.
            return "im";
        }
    }
}
