/*
 * Shows the logged-in user's video chats in a list, switching between incoming chats and chat
 * history through the options menu. onCreate subscribes to DefaultObservable, binds the views,
 * sets a grid layout and calls populateData. populateData posts to whichever endpoint the method
 * field holds, turns each returned chat into a VideoChat for the other participant and hands the
 * array to the shared adapter. The menu handler changes method and isIncoming before reloading,
 * update() reloads only while in incoming mode, and onDestroy drops the subscription.
 */
package com.selnorix.dpokeke.modules.videochat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.DefaultObservable;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class VideoChatsListActivity extends BaseActivity implements Observer {

    /**
     * Hidden at start and after any non-empty response; shown only when a response holds zero
     * chats.
     */
    private LinearLayout mNoChatsLayout;
    @SuppressWarnings("unused")
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;

    /**
     * One adapter serves both modes; switching modes clears it instead of replacing it.
     */
    private ChatsListAdapter adapter = new ChatsListAdapter(true, this);
    private RecyclerView mChatslist;
    private Button mSearch;
    private TextView mNoChats;
    private int page = 1;
    /**
     * Number of chats in the last successful response, passed to adapter.updateData with the
     * array.
     */
    private int count = 0;

    private String getChatsMethod = "chats/getChatsList";
    private String getChatsHistoryMethod = "chats/getHistory";
    /**
     * Endpoint used by every populateData call; starts as the incoming list and is switched only
     * by the menu handler.
     */
    private String method = getChatsMethod;
    /**
     * Passed to the adapter with each update and checked in update() so notifications reload only
     * the incoming list.
     */
    private Boolean isIncoming = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin returns false, nothing below runs: no views are bound, no observer
        // is added and no request is made.
        if (checkUserLogin(true)) {
            // Paired with deleteObserver in onDestroy.
            DefaultObservable.getInstance().addObserver(this);

            mNoChatsLayout = (LinearLayout) findViewById(R.id.no_chats_layout);
            mNoChatsLayout.setVisibility(View.GONE);
            mNoChats = (TextView) findViewById(R.id.no_chats);
            mSearch = (Button) findViewById(R.id.button_search);
            mSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });
            mChatslist = (RecyclerView) findViewById(R.id.chats_list);
            mChatslist.setHasFixedSize(true);
            // The adapter is attached before setRecyclerViewLayout because its span lookup reads
            // it back from the RecyclerView.
            mChatslist.setAdapter(adapter);

            setRecyclerViewLayout();
            populateData();
        }
    }

    private void populateData() {
        // No parameters are added here.
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {

                if (VideoChatsListActivity.this != null) {
                    Log.d("VideoChatsList", "success response = " + response);
                    // A non-empty info list means the server sent messages instead of chats; they
                    // are joined with trailing spaces, e.g. ["Access", "denied"] gives "Access
                    // denied ", shown as HTML, and data is not read.
                    ArrayList<String> info = (ArrayList) response.get("info");
                    if ((info != null) && (!info.isEmpty())) {
                        String infoString = "";
                        for (String s : info) {
                            infoString += s + " ";
                        }

                        LinearLayout errorLayout = (LinearLayout) findViewById(R.id.chats_error_layout);
                        TextView tvError = (TextView) findViewById(R.id.chats_error);
                        tvError.setText(Html.fromHtml(infoString));
                        errorLayout.setVisibility(View.VISIBLE);
                    } else {
                        Map<String, Object> data = (Map) response.get("data");
                        ArrayList<Map<String, Object>> chats = (ArrayList<Map<String, Object>>) data.get("chats");
                        count = chats.size();
                        // An empty array is still passed so the adapter drops any rows it held.
                        if (count == 0) {
                            mNoChatsLayout.setVisibility(View.VISIBLE);
                            adapter.updateData(new VideoChat[0], count, isIncoming);
                        } else {
                            mNoChatsLayout.setVisibility(View.GONE);
                            VideoChat[] videoChat = new VideoChat[count];
                            int i = 0;

                            for (Map<String, Object> chat : chats) {
                                // Each field starts null (durationLang empty) and most lookups
                                // below sit in their own try, so a missing or mistyped value
                                // leaves only that field at its default, is reported through
                                // crashReport and the chat is still added.
                                String id = null;
                                String user_id = null;
                                String name = null;
                                String peerid = null;
                                String date = null;
                                String img = null;
                                String durationLang = "";

                                // the other side of the chat is shown, depending on who invited
                                Boolean isInviter = (Boolean) chat.get("is_inviter");

                                Log.d("Chat history", "Is inviter = " + isInviter.toString());
                                Map<String, Object> invite = (Map) chat.get("invite");
                                Map<String, Object> invited = (Map) chat.get("invited");

                                id = (String) chat.get("id");

                                try {
                                    // The key names differ by side: invited_user_id for the
                                    // invited user, invite_user_id for the inviting one.
                                    if (isInviter) {
                                        name = (String) invited.get("nickname");
                                        user_id = (String) chat.get("invited_user_id");
                                    } else {
                                        name = (String) invite.get("nickname");
                                        user_id = (String) chat.get("invite_user_id");
                                    }
                                } catch (Exception e) {
                                    Base.crashReport(e, Log.INFO);
                                }

                                try {
                                    // The peer id always comes from inviter_peer_id, whichever
                                    // side is displayed.
                                    peerid = (String) chat.get("inviter_peer_id");
                                } catch (Exception e) {
                                    Base.crashReport(e, Log.INFO);
                                }

                                try {
                                    date = (String) chat.get("date_created");
                                } catch (Exception e) {
                                    Base.crashReport(e, Log.INFO);
                                }

                                // Avatar path is media.user_logo.thumbs.middle of the other side;
                                // a missing level throws, is caught and leaves img null.
                                try {
                                    if (isInviter) {
                                        Map<String, Object> logoData = (Map) ((Map) invited.get("media")).get("user_logo");
                                        Map<String, Object> thumbs = (Map) logoData.get("thumbs");
                                        img = (String) thumbs.get("middle");
                                    } else {
                                        Map<String, Object> logoData = (Map) ((Map) invite.get("media")).get("user_logo");
                                        Map<String, Object> thumbs = (Map) logoData.get("thumbs");
                                        img = (String) thumbs.get("middle");
                                    }
                                } catch (Exception e) {
                                    Base.crashReport(e, Log.INFO);
                                }

                                try {
                                    // If the key is absent the cast yields null, replacing the
                                    // empty default.
                                    durationLang = (String) chat.get("duration_lang");
                                } catch (Exception e) {
                                    Base.crashReport(e, Log.INFO);
                                }


                                // i runs from 0 to count - 1, filling the array sized from
                                // chats.size() with one entry per chat.
                                videoChat[i++] = new VideoChat(id, user_id, name, peerid, date, img, durationLang);

                            }

                            adapter.updateData(videoChat, count, isIncoming);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                if (VideoChatsListActivity.this != null) {
                    // A failure is only logged; the list and the empty and error layouts stay as
                    // they were.
                    Log.d("VideoChatsList", "failure response = " + response);
                }
            }
        });
    }

    /**
     * Builds a vertical grid whose span count comes from the constants; columns ends as
     * COLUMN_OF_PORTRAIT, 1, in either orientation.
     */
    private void setRecyclerViewLayout() {

        int columns = 0;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = COLUMN_OF_PORTRAIT;
        } else {
            columns = COLUMN_OF_PORTRAIT;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);
        mChatslist.setLayoutManager(manager);
        // Footer positions take the whole row; every other item takes one span, so with 1 column
        // both cases return 1.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter back from the RecyclerView on each call, so whatever is
                // attached must be a ChatsListAdapter.
                ChatsListAdapter adapter = (ChatsListAdapter) mChatslist.getAdapter();
                return adapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_videochats_list;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_videochats;
    }

    public void nextPage() {
        // Advances the page counter, then reloads with the current endpoint.
        page++;
        populateData();
    }

    @Override
    protected LanguagePages setLangs() {
        // Each text uses the localized value when present and falls back to the string resource.
        LanguagePages langs = super.setLangs();

        // The title is set to the incoming-chats text regardless of the current mode.
        getSupportActionBar().setTitle(langs.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
        // Dereferences mNoChats and mSearch, which onCreate binds only after the login check
        // passes.
        mNoChats.setText(langs.get("no_videochats", getString(R.string.no_chats)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return langs;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.videochats_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Titles are recomputed each time the menu is prepared, which invalidateOptionsMenu in
        // onOptionsItemSelected triggers.
        LanguagePages langs = LanguagePages.getInstance();
        menu.findItem(R.id.action_incoming_chats).setTitle(langs.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
        menu.findItem(R.id.action_chats_history).setTitle(langs.get("title_chats_history", getString(R.string.action_chats_history)));
        return super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean result = true;

        LanguagePages langs = LanguagePages.getInstance();

        switch (item.getItemId()) {
            // Both mode cases run the same order: title, clear the adapter, set isIncoming and
            // method, then request, so the old mode's rows vanish at once and populateData uses
            // the new endpoint.
            case R.id.action_incoming_chats:
                // set page title here
                getSupportActionBar().setTitle(langs.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
                adapter.clearData();
                isIncoming = true;
                method = getChatsMethod;
                populateData();
                invalidateOptionsMenu();
                break;
            case R.id.action_chats_history:
                getSupportActionBar().setTitle(langs.get("title_chats_history", getString(R.string.action_chats_history)));
                adapter.clearData();
                isIncoming = false;
                method = getChatsHistoryMethod;
                populateData();
                invalidateOptionsMenu();
                break;
            default:
                // Other items are reported as unhandled and not passed to super.
                result = false;
                break;
        }
        return result;
    }

    /**
     * new coming chat
     */
    @Override
    public void update(Observable observable, Object data) {
        // The notification payload is ignored; while history is shown, notifications cause no
        // reload.
        if (isIncoming) {
            adapter.clearData();
            populateData();
        }
    }

    @Override
    protected void onDestroy() {
        // java.util.Observable keeps strong references to its observers, so removing this one
        // stops the singleton from holding and reloading a destroyed activity.
        DefaultObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }
}
