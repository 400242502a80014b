/*
 * Takes an account confirmation code, from the keyboard action or the button, and sends it through
 * UsersApiClient. An empty code is rejected locally with an error on the field. When the server
 * accepts the code, Base.init reloads application data, and then MainActivity is started and this
 * screen finishes, whether the reload succeeds or fails. When the server rejects it, progress is
 * hidden and the messages are shown so the user can try again.
 */
package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;

public class ConfirmActivity extends BaseActivity {

    private EditText mCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCodeView = (EditText) findViewById(R.id.code);
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the layout's confirm action or on IME_NULL, the id used for the Enter
                // key. Returning true consumes the event, and any other action falls through to
                // default handling.
                if (id == R.id.confirm || id == EditorInfo.IME_NULL) {
                    attemptConfirm();
                    return true;
                }
                return false;
            }
        });

        Button mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_confirm;
    }

    private void attemptConfirm() {
        // Reset errors.
        mCodeView.setError(null);

        // Store values at the time of the confirmation attempt.
        String code = mCodeView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Check that a confirmation code was entered.
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.error_empty_confirm_code));
            focusView = mCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt confirmation and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the confirmation code.
            showProgress(true);
            UsersApiClient.getInstance().confirm(code, new UsersResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {
                    if (ConfirmActivity.this != null) {
                        // Progress stays visible here, since both outcomes leave the screen.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                if (ConfirmActivity.this != null) {
                                    Base.getInstance().startApplicationActivity("MainActivity");
                                    // finish removes this screen, so going back from MainActivity
                                    // does not return to confirmation.
                                    finish();
                                }
                            }

                            public void onFailure(String[] errors) {
                                if (ConfirmActivity.this != null) {
                                    Base.getInstance().startApplicationActivity("MainActivity");
                                    finish();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(final String[] messages) {
                    // Only a rejected code keeps the user on this screen.
                    if (ConfirmActivity.this != null) {
                        showProgress(false);
                        showMessages(messages);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the base cleanup, the AppCompat delegate is told that the activity is destroyed.
        getDelegate().onDestroy();
    }
}
