/*
 * Shows the logged-in user's blacklist as a paged list and lets the user remove entries. onCreate
 * binds the views, attaches a BlacklistAdapter and loads page 1, but only if checkUserLogin(true)
 * passes. nextPage is called from the adapter's footer button; it advances the page and appends
 * the next batch. The options menu drives the adapter's delete mode: edit enters it, done sends
 * the checked ids to BlacklistApiCLient.delete, and cancel leaves it. The count field mirrors the
 * server total and decides whether the empty-state layout or the list is visible.
 */
package com.selnorix.dpokeke.modules.blacklist;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.blacklist.api.BlacklistApiCLient;
import com.selnorix.dpokeke.modules.blacklist.handlers.BlacklistResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;

public class BlacklistActivity extends BaseActivity {

    /**
     * Both orientations use one column; the grid manager still lets the footer span the full width
     * if these values change.
     */
    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRAIT = 1;

    private TextView mNoUsers;
    private LinearLayout mNoUsersLayout;

    private RecyclerView mBlacklist;
    /**
     * Created during field initialisation, so it exists before onCreate; its constructor already
     * reads resources through Base.
     */
    private BlacklistAdapter adapter = new BlacklistAdapter();

    /**
     * 1-based page number sent to getList; only nextPage changes it, so it never goes back to 1
     * within this activity instance.
     */
    private int page = 1;

    /**
     * Total blacklist size from the last getList reply, lowered locally after deletions to decide
     * when to show the empty state.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Views are bound and the first page is requested only when the login check passes.
        if (checkUserLogin(true)) {
            mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
            mNoUsersLayout.setVisibility(View.GONE);
            mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
            mBlacklist = (RecyclerView) findViewById(R.id.users_list_rv);
            mBlacklist.setHasFixedSize(true);
            mBlacklist.setAdapter(adapter);
            setRecyclerViewLayout();
            populateData();
        }
    }

    private void populateData() {
        BlacklistApiCLient.getInstance().getList(
                page,
                new BlacklistResponseHandler() {

                    @Override
                    public void onSuccess(User[] users, int count) {
                        // Each reply replaces count with the server's total, while the adapter
                        // appends the users, so loaded pages accumulate in the list.
                        BlacklistActivity.this.count = count;
                        if (count > 0) {
                            mNoUsersLayout.setVisibility(View.GONE);
                            mBlacklist.setVisibility(View.VISIBLE);
                        } else {
                            mNoUsersLayout.setVisibility(View.VISIBLE);
                            mBlacklist.setVisibility(View.GONE);
                        }
                        adapter.updateData(users, count);
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        mNoUsersLayout.setVisibility(View.VISIBLE);
                        mBlacklist.setVisibility(View.GONE);
                    }
                });
    }

    private void setRecyclerViewLayout() {
        int numberOfColumns;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRAIT;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, LinearLayoutManager.VERTICAL, false);
        mBlacklist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The footer gets the full span count so it fills a whole row; with one column
                // both branches give 1.
                return ((BlacklistAdapter) mBlacklist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });

    }

    /**
     * Called by the adapter's footer button; page is advanced before the request, e.g. from 1 to
     * 2, and the reply's users are appended.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.blacklist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden first, so only the blacklist actions set below can appear, and
        // items added by super stay hidden.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        // The visible actions follow the adapter's mode, which is why each setDeleteMode call
        // below is paired with invalidateOptionsMenu to re-run this method.
        if (adapter != null && adapter.getDeleteMode()) {
            menu.findItem(R.id.action_blacklist_edit).setVisible(false);
            menu.findItem(R.id.action_blacklist_done).setVisible(true);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.action_blacklist_edit).setVisible(true);
            menu.findItem(R.id.action_blacklist_done).setVisible(false);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_blacklist_edit) {
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
        } else if (id == R.id.action_blacklist_done) {
            // The checked ids are snapshotted before the request; the callback reuses this array
            // because setDeleteMode clears the adapter's selection.
            final Integer[] selected = adapter.getChecked();
            if (selected.length > 0) {
                BlacklistApiCLient.getInstance().delete(selected,
                        new BlacklistResponseHandler() {
                            @Override
                            public void onSuccess(String message) {
                                showMessage(message);
                                // removeData rebuilds the dataset without refreshing the view; the
                                // setDeleteMode call right after triggers notifyDataSetChanged.
                                adapter.removeData(selected);
                                adapter.setDeleteMode(false);
                                invalidateOptionsMenu();
                                // count drops by the number of ids sent, e.g. 5 total minus 2
                                // selected leaves 3; at 0 or below, the empty state replaces the
                                // list.
                                count -= selected.length;
                                if (count <= 0) {
                                    mBlacklist.setVisibility(View.GONE);
                                    mNoUsersLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                showMessages(errors);
                            }
                        });
            } else {
                // Pressing done with nothing checked just leaves delete mode, without any request.
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }

        } else if (id == R.id.action_blacklist_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_blacklist;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_blacklist;
    }

    /**
     * Sets the localized title and empty-state text, passing the string resources as the defaults
     * for LanguagePages.get.
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("blacklist", getString(R.string.action_blacklist)));
        mNoUsers.setText(languagePages.get("no_blacklist_users", getString(R.string.no_blacklist_users)));
        return languagePages;
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }
}
