package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.application.models.UserTypes;
import com.selnorix.application.widgets.GroupButton;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Registration: who I am, email and password (users/registration). The new user is then signed
 * in, and goes on to confirm the email when the site asks for a code, else to fill in the
 * personal data.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * The registration result that asks for the code sent to the email.
     */
    private static final String CODE_CONFIRM = "confirm";

    private RadioGroup mUserTypeView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserTypeView = (RadioGroup) findViewById(R.id.user_type);
        new GroupButton(mUserTypeView).setOptions(new LinkedHashMap<>(UserTypes.getInstance().get()));
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_register;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    private void attemptRegister() {
        hideInput();

        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        HashMap<String, String> data = new HashMap<>();
        View userType = mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId());
        if (userType != null) {
            data.put("user_type", String.valueOf(userType.getTag()));
        }
        data.put("email", email);
        data.put("password", password);

        showProgress(true);
        UsersApiClient.getInstance().register(data, new UsersResponseHandler() {
            @Override
            public void onSuccess(final String code, String[] messages) {
                Messages.getInstance().set(messages);
                UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
                    @Override
                    public void onSuccess() {
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                next(code);
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                next(code);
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
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    private void next(String code) {
        Base.getInstance().startModuleActivity("users", CODE_CONFIRM.equals(code) ? "ConfirmActivity" : "EditActivity");
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("btn_register", getString(R.string.btn_register)));
        mEmailView.setHint(languagePages.get("field_email", getString(R.string.prompt_email)));
        mPasswordView.setHint(languagePages.get("field_password", getString(R.string.prompt_password)));
        mRegisterButton.setText(languagePages.get("btn_register", getString(R.string.btn_register)));

        return languagePages;
    }
}
