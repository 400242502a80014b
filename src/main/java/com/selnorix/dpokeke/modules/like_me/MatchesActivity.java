/*
 * Shows the mutual-like matches as a list of names: for a logged-in user, onCreate shows progress,
 * asks LikeMeApiClient for the matches, fills a ListView whose tap opens the users module's
 * profile for that row, and shows the empty-state text when none come back. On failure the errors
 * are shown and the list stays empty. setLangs sets the title from the server texts.
 */
package com.selnorix.dpokeke.modules.like_me;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.like_me.api.LikeMeApiClient;
import com.selnorix.dpokeke.modules.like_me.handlers.LikeMeResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;

/**
 * The users matched with by mutual likes; a tap opens the profile.
 */
public class MatchesActivity extends BaseActivity {

    private TextView mNoMatches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below needs a logged-in user; otherwise the screen is left unbuilt.
        if (checkUserLogin(true)) {
            mNoMatches = (TextView) findViewById(R.id.no_matches);
            final ListView list = (ListView) findViewById(R.id.matches_list);

            showProgress(true);
            LikeMeApiClient.getInstance().getMatches(new LikeMeResponseHandler() {
                @Override
                public void onSuccess(final User[] users) {
                    showProgress(false);
                    // names[i] is the name of users[i], so a list position is also an index into
                    // users, which the click listener relies on.
                    String[] names = new String[users.length];
                    for (int i = 0; i < users.length; i++) {
                        names[i] = users[i].getName();
                    }
                    list.setAdapter(new ArrayAdapter<>(MatchesActivity.this, android.R.layout.simple_list_item_1, names));
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Bundle bundle = new Bundle();
                            // The profile screen reads the user to show from the "id" key.
                            bundle.putInt("id", users[position].getId());
                            // The profile screen is started through Base by module name and class
                            // name.
                            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                        }
                    });
                    // The empty-state text is shown only for zero matches and hidden otherwise, so
                    // a second reply also resets it.
                    mNoMatches.setVisibility(users.length == 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);
                    // The progress is hidden first so the error texts are not shown under a
                    // spinner.
                    showMessages(errors);
                }
            });
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_matches;
    }

    @Override
    public boolean isBackNavigation() { return true; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means Android shows no options menu on this screen.
        return false;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("page_matches", getString(R.string.title_activity_matches)));
        // The empty-state text comes from the string resource, not from the server texts.
        mNoMatches.setText(getString(R.string.no_matches));
        return languagePages;
    }
}
