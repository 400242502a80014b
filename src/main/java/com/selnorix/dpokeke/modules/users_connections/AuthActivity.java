/*
 * Finishes a sign-up through a sign-in service. onCreate fills the email and name fields from the
 * intent extras. attemptSignUp() sends all extras as strings, with the three edited fields
 * overriding them, to UsersConnectionsApiClient.register. On success it runs Base.init and then
 * opens MainActivity; on failure it hides the progress and shows the errors. setLangs() puts
 * localized hints, the title and the button text over the resource strings.
 */
package com.selnorix.dpokeke.modules.users_connections;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.users_connections.api.UsersConnectionsApiClient;
import com.selnorix.dpokeke.modules.users_connections.handlers.UsersConnectionsResponseHandler;

import java.util.HashMap;

/**
 * Completes the sign-up of a service user whom no account is linked to yet. SocialLoginFragment
 * starts it with the service's profile (service_gid, service_user_id, service_token, email,
 * first_name, second_name, ...); the user checks the email and names, and the new account,
 * linked to the service user, is signed in.
 */
public class AuthActivity extends BaseActivity {

    private EditText mEmailView;
    private EditText mFirstNameView;
    private EditText mSecondNameView;
    private Button mSignUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras may be absent; an empty Bundle lets every getString fall back to "".
        Bundle profile = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(profile.getString("email", ""));
        mFirstNameView = (EditText) findViewById(R.id.first_name);
        mFirstNameView.setText(profile.getString("first_name", ""));
        mSecondNameView = (EditText) findViewById(R.id.second_name);
        mSecondNameView.setText(profile.getString("second_name", ""));
        mSignUpButton = (Button) findViewById(R.id.auth_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_auth;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    private void attemptSignUp() {
        // Hides the keyboard before the request starts.
        hideInput();

        HashMap<String, String> data = new HashMap<>();
        Bundle profile = getIntent().getExtras();
        if (profile != null) {
            // Each extra is sent as String.valueOf its value, so non-string extras go as text, and
            // a null value is sent as "null".
            for (String key : profile.keySet()) {
                data.put(key, String.valueOf(profile.get(key)));
            }
        }
        // What the user edited replaces the service's values under the same keys.
        data.put("email", mEmailView.getText().toString());
        data.put("first_name", mFirstNameView.getText().toString());
        data.put("second_name", mSecondNameView.getText().toString());

        // The progress indicator is turned off only on failure; on success the app moves on to
        // MainActivity.
        showProgress(true);
        UsersConnectionsApiClient.getInstance().register(data, new UsersConnectionsResponseHandler() {
            @Override
            public void onSuccess() {
                // register() has already saved the token and the service link, so init now loads
                // the new account's data. MainActivity opens whether init succeeds or fails, so a
                // failed init does not hold back the signed-in user.
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }
                });
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // The title and the button share the "btn_register" text.
        getSupportActionBar().setTitle(languagePages.get("btn_register", getString(R.string.btn_register)));
        mEmailView.setHint(languagePages.get("field_email", getString(R.string.prompt_email)));
        mFirstNameView.setHint(languagePages.get("field_fname", getString(R.string.prompt_first_name)));
        mSecondNameView.setHint(languagePages.get("field_sname", getString(R.string.prompt_second_name)));
        mSignUpButton.setText(languagePages.get("btn_register", getString(R.string.btn_register)));

        return languagePages;
    }
}
