package com.selnorix.dpokeke.application;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.application.adapters.MainAdapter;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;

/**
 * The home screen of a logged-in user: the site's users as cards, one page per request, the next
 * page added by the list's "more" button.
 */
public class MainActivity extends BaseActivity {

    private static final int COLUMN_OF_LANDSCAPE = 3;
    private static final int COLUMN_OF_PORTRAIT = 2;
    private MainAdapter adapter;
    private RecyclerView mUsers;
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!checkUserLogin(true)) {
            return;
        }

        adapter = new MainAdapter();
        mUsers = (RecyclerView) findViewById(R.id.container);
        mUsers.setAdapter(adapter);

        // The footer with the "more" button spans the whole row.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT;
        final GridLayoutManager manager = new GridLayoutManager(this, columns, LinearLayoutManager.VERTICAL, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
        mUsers.setLayoutManager(manager);

        showProgress(true);
        populateUsers();
    }

    private void populateUsers() {
        getUsers(page, new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] users, int total) {
                showProgress(false);
                adapter.updateData(users, total);
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * Asks for one page of the list's users: on the home list, the site's users with no filter.
     */
    protected void getUsers(int page, UsersResponseHandler handler) {
        UsersApiClient.getInstance().getUsers(page, handler);
    }

    /**
     * Shows the list again from its first page.
     */
    protected void reload() {
        page = 1;
        adapter.clearData();
        adapter.notifyDataSetChanged();
        showProgress(true);
        populateUsers();
    }

    /**
     * Adds the next page of users to the list.
     */
    public void nextPage() {
        page++;
        populateUsers();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_main;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_home;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("find_people", getString(R.string.menu_find_people)));

        return languagePages;
    }
}
