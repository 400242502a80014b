/*
 * Sends a friend request with a comment to one user, who is given by the user_id and user_name
 * intent extras. With no extras, or with a user_id of 0, the screen goes straight back through
 * History. Sending shows progress and calls requestFriend. On success it runs Base initialisation
 * again and, once that finishes, goes back, adding a sent message only if initialisation
 * succeeded.
 */
package com.selnorix.dpokeke.modules.friendlist;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.modules.friendlist.api.FriendlistApiClient;
import com.selnorix.dpokeke.modules.friendlist.handlers.FriendlistResponseHandler;

public class RequestActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private TextView mUserView;
    private EditText mCommentView;
    private Button mSendButton;

    private int userId;
    private String userName;

    private static final boolean isBackNavigation = true;

    @Override
    public int getActivityLayout() {
        return R.layout.content_request;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserView = (TextView) findViewById(R.id.name);
        mCommentView = (EditText) findViewById(R.id.comment);
        mSendButton = (Button)findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            History.getInstance().back();
        } else {
            // getInt returns 0 when user_id is absent, so the check below also catches a missing
            // id.
            userId = extras.getInt("user_id");
            userName = extras.getString("user_name");
            if(userId == 0) {
                History.getInstance().back();
            }  else {
                mUserView.setText(userName);
            }
        }
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lp = super.setLangs();
        getSupportActionBar().setTitle(lp.get("action_friend_request", getTitle().toString()));
        TextInputLayout tiComment = (TextInputLayout)findViewById(R.id.tiComment);
        tiComment.setHint(lp.get("text_comment", getString(R.string.prompt_comment)));
        mSendButton.setText(lp.get("btn_send", getString(R.string.action_send)));
        return lp;
    }

    /**
     * Sends the comment text as typed together with userId; the language pages are fetched first
     * so that the nested success handler can build its message from them.
     */
    private void attemptSend() {

        mCommentView.setError(null);
        String comment = mCommentView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        final LanguagePages lp = super.setLangs();

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            FriendlistApiClient.getInstance().requestFriend(userId, comment, new FriendlistResponseHandler() {
                @Override
                public void onSuccess() {
                    // Whichever way this initialisation ends, progress is hidden and the screen
                    // goes back, but only success adds the sent message to Messages.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            if (RequestActivity.this != null) {
                                showProgress(false);
                                Messages.getInstance().add(lp.get("request_successfull", getString(R.string.friend_request_sent)));
                                History.getInstance().back();
                            }
                        }

                        @Override
                        public void onFailure(String[] error) {
                            if (RequestActivity.this != null) {
                                showProgress(false);
                                History.getInstance().back();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String[] error) {
                    // On failure the screen stays open and shows the errors, so the send button
                    // can be pressed again.
                    showProgress(false);
                    showMessages(error);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

}
