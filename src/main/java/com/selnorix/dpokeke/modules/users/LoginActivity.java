/*
 * Shows an email and password form and signs the user in through UsersApiClient. If a user is
 * already logged in at creation, MainActivity starts and the form is never wired. Otherwise the
 * form is set up, and the social login fragment is attached by reflection when its module is
 * active and a Facebook or Google app id is configured. attemptLogin then opens registration on an
 * empty form, flags invalid fields, or logs in. After a login it re-initialises Base and starts
 * MainActivity whether that initialisation succeeds or fails.
 */
package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;

import java.util.Arrays;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Returned by isBackNavigation().
     */
    private final static boolean isBackNavigation = true;
    /**
     * Fragment tag used to detect a social login fragment that is already attached.
     */
    private final static String SOCIAL_BOX = "social_login_box";
    /**
     * Minimum password length checked by isPasswordValid: "abcd" (4 characters) is rejected and
     * "abcde" (5) passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;


    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When this is true none of the form views are looked up, so the listeners below are set
        // only for a logged-out user.
        if (checkUserLogin(false)) {

            Base.getInstance().startApplicationActivity("MainActivity");

        } else {

            // Set up the login form.
            mEmailView = (EditText) findViewById(R.id.email);


            mPasswordView = (EditText) findViewById(R.id.password);
            mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Submits on the action id R.id.login or on IME_NULL, which the platform sends
                    // for an Enter key. Other actions return false and get the default handling.
                    if (id == R.id.login || id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });

            mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
            mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            // Hidden by default; it is shown only after the social fragment transaction below is
            // committed.
            findViewById(R.id.social_box).setVisibility(View.GONE);

            // Load social login module if needed
            if (Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                    (!Base.getInstance().getFacebookAppId().isEmpty() || !Base.getInstance().getGoogleAppId().isEmpty())) {

                try {
                    // Loaded by name at runtime. If the class is absent or cannot be instantiated,
                    // the exception is reported before the commit and the box stays hidden.
                    Class<?> socialLoginClass = Class.forName("com.selnorix.dpokeke.modules.users_connections.SocialLoginFragment");

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    // Avoid double loading
                    if (getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {
                        ft.add(R.id.social_box, (Fragment) socialLoginClass.newInstance(), SOCIAL_BOX);
                    }

                    // The transaction is added to the back stack and committed even when the
                    // fragment already existed and nothing was added.
                    ft.addToBackStack(null);
                    ft.commit();

                    findViewById(R.id.social_box).setVisibility(View.VISIBLE);
                } catch (ClassNotFoundException e) {
                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                } catch (InstantiationException e) {
                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                } catch (IllegalAccessException e) {
                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                }
            }

        }
    }


    @Override
    public int getActivityLayout() {
        return R.layout.content_login;
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }


    /**
     * Fills the title, hints, IME label and button text from the language pages, falling back to
     * the bundled strings.
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("login", getTitle().toString()));

        mEmailView.setHint(languagePages.get("field_email", getString(R.string.prompt_email)));
        mPasswordView.setHint(languagePages.get("field_password", getString(R.string.prompt_password)));
        mPasswordView.setImeActionLabel(languagePages.get("btn_login", getString(R.string.action_sign_in_short)), mPasswordView.getImeActionId());
        mEmailSignInButton.setText(languagePages.get("btn_login", getString(R.string.action_sign_in)));

        return languagePages;
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Hide input
        hideInput();

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // A fully empty form is treated as a request to register: RegisterActivity opens and no
        // validation runs.
        if (email.isEmpty() && password.isEmpty()) {

            Base.getInstance().startModuleActivity("users","RegisterActivity");

        } else {

            // Both fields are checked before anything returns. The email check runs last, so when
            // both fail the email field gets focus. An empty password with a valid email passes
            // validation and is sent to the server as is.
            boolean cancel = false;
            View focusView = null;

            // Check for a valid password, if the user entered one.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(
                        LanguagePages.getInstance().get(
                                "error_field_required", getString(R.string.error_field_required)
                        )
                );
                focusView = mEmailView;
                cancel = true;
            } else if (!isEmailValid(email)) {
                mEmailView.setError(
                        LanguagePages.getInstance().get(
                                "error_invalid_email", getString(R.string.error_invalid_email)
                        )
                );
                focusView = mEmailView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                showProgress(true);

                // On login success Base is initialised again, and MainActivity starts whether that
                // init succeeds or fails. A login failure shows the server messages and keeps the
                // form open.
                UsersApiClient.getInstance().login(
                        email,
                        password,
                        new UsersResponseHandler() {
                            @Override
                            public void onSuccess() {

                                if (LoginActivity.this != null) {
                                    Base.getInstance().init(new MobileResponseHandler() {

                                        @Override
                                        public void onSuccess() {

                                            if (LoginActivity.this != null) {
                                                showProgress(false);
                                                Base.getInstance().startApplicationActivity("MainActivity");
                                            }
                                        }

                                        @Override
                                        public void onFailure(String[] errors) {

                                            if (LoginActivity.this != null) {
                                                showProgress(false);
                                                Base.getInstance().startApplicationActivity("MainActivity");
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                if (LoginActivity.this != null) {
                                    showProgress(false);
                                    showMessages(errors);
                                }
                            }
                        }
                );
            }
        }
    }


    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
