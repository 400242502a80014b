/*
 * Lets a logged-in user change the account email. The field is pre-filled from the cached
 * AuthUser, and the entry must be non-empty and contain "@" before UsersApiClient sends it. After
 * a successful change, Base.init reloads application data, and the server's change messages are
 * shown whether or not that reload succeeds. A rejected change hides the progress and shows the
 * failure messages. When checkUserLogin(true) returns false, onCreate stops before wiring any
 * view.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

public class ChangeEmailActivity extends BaseActivity {

    private final static boolean isBackNavigation = true;

    private AutoCompleteTextView mEmailView;
    private Button mChangeEmailButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, the field and the button are never looked up or given
        // listeners.
        if (!checkUserLogin(true)) {
            return;
        }

        // Set up the change form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mChangeEmailButton = (Button) findViewById(R.id.change_email_button);
        mChangeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeEmail();
            }
        });
        // Pre-fills the field with the email held by AuthUser.getInstance().load().
        mEmailView.setText(AuthUser.getInstance().load().getEmail());
    }

    public int getActivityLayout() {
        return R.layout.content_change_email;
    }

    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    /**
     * Validation runs first, and only a validation error stops the request. The field's old error
     * is cleared each time, so a corrected entry loses its marker.
     */
    private void changeEmail() {
        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the change attempt.
        String email = mEmailView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // Error texts come from LanguagePages, with the string resource passed as the default.
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The soft keyboard is hidden before the request starts, with HIDE_NOT_ALWAYS.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Show a progress spinner and send the change request.
            showProgress(true);
            UsersApiClient.getInstance().changeEmail(email, new UsersResponseHandler() {
                @Override
                public void onSuccess(final String[] messages) {
                    // Reload the application data, then show the change result either way.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            if (ChangeEmailActivity.this != null) {
                                showProgress(false);
                                showMessages(messages);
                            }
                        }

                        @Override
                        public void onFailure(final String[] errors) {
                            // The reload's own errors are ignored here.
                            if (ChangeEmailActivity.this != null) {
                                showProgress(false);
                                showMessages(messages);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final String[] messages) {
                    if (ChangeEmailActivity.this != null) {
                        showProgress(false);
                        showMessages(messages);
                    }
                }
            });
        }
    }

    /**
     * The only format rule is containing "@". For example, "a@b" passes and "ab.com" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    @Override
    protected LanguagePages setLangs() {
        // The hint goes on the TextInputLayout two parents above the field, so the cast depends on
        // the layout nesting the field that way.
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("page_settings_change_email", getTitle().toString()));

        ((TextInputLayout) mEmailView.getParent().getParent()).setHint(languagePages.get("field_email", getString(R.string.prompt_email)));
        mChangeEmailButton.setText(languagePages.get("btn_save", getString(R.string.btn_save)));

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
