/*
 * Lets a logged-in user set a new password. The password must have at least PASSWORD_MIN_LENGTH
 * characters and the repeated entry must match it. Both values are then sent through
 * UsersApiClient, and either outcome hides the progress and shows the server messages on this
 * screen. Validation errors are attached only to the first password field. When
 * checkUserLogin(true) returns false, onCreate stops before wiring the form.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;

public class ChangePasswordActivity extends BaseActivity {
    private final boolean isBackNavigation = true;

    /**
     * Lower bound checked by isPasswordValid. "abcd" (4 characters) fails and "abcde" (5) passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    private EditText mPasswordView;
    private EditText mRepasswordView;
    /**
     * Only used for its window token when hiding the keyboard.
     */
    private LinearLayout mPasswordForm;
    private Button mChangePasswordButton;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!checkUserLogin(true)) {
            return;
        }

        // Set up the change form.
        mPasswordForm = (LinearLayout) findViewById(R.id.password_form);
        mPasswordView = (EditText) findViewById(R.id.password);
        mRepasswordView = (EditText) findViewById(R.id.rePassword);
        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    public int getActivityLayout() {
        return R.layout.content_change_password;
    }

    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    private void changePassword() {
        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the change attempt.
        String password = mPasswordView.getText().toString();
        String rePassword = mRepasswordView.getText().toString();

        // Only the first field's error is reset above, because validation never marks the repeat
        // field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (!password.equals(rePassword)) {
            mPasswordView.setError(getString(R.string.error_passwords_not_match));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasswordForm.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Show a progress spinner and send the change request.
            showProgress(true);
            // Both the password and its repetition are sent, not only the one value.
            UsersApiClient.getInstance().changePassword(password, rePassword, new UsersResponseHandler() {
                @Override
                public void onSuccess(final String[] messages) {
                    // Success and failure are handled the same way: the activity stays open and
                    // shows the returned messages.
                    if (ChangePasswordActivity.this != null) {
                        showProgress(false);
                        showMessages(messages);
                    }
                }

                @Override
                public void onFailure(final String[] messages) {
                    if (ChangePasswordActivity.this != null) {
                        showProgress(false);
                        showMessages(messages);
                    }
                }
            });
        }
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    @Override
    protected LanguagePages setLangs() {
        // Sets the title, the two field hints and the button text from LanguagePages. Each hint
        // goes on the TextInputLayout two parents above its field.
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("page_settings_change_password", getTitle().toString()));

        ((TextInputLayout) mPasswordView.getParent().getParent()).setHint(languagePages.get("field_password", getString(R.string.prompt_password)));
        ((TextInputLayout) mRepasswordView.getParent().getParent()).setHint(languagePages.get("field_repassword", getString(R.string.prompt_repassword)));
        mChangePasswordButton.setText(languagePages.get("btn_save", getString(R.string.btn_save)));

        return languagePages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides all options-menu items before the base class prepares the menu.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
