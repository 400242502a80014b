/*
 * Shows the start screen for users who are not signed in, and sends signed-in users straight to
 * the main activity. When checkUserLogin(true) fails, onCreate wires three views to the register,
 * login and language screens. It then either loads a social login fragment into the social box or
 * hides that box. Each onResume re-applies the button labels from the current language pages. The
 * views are looked up only in the not-signed-in branch.
 */
package com.selnorix.dpokeke.application;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;

import java.util.Arrays;

public class StartActivity extends BaseActivity {
    /**
     * Tag for the social fragment, so a recreated activity can find the fragment the fragment
     * manager kept and not add a second one.
     */
    private static final String SOCIAL_BOX = "social_box";
    private Button mRegisterView;
    private TextView mSignInView;
    private TextView mLanguageView;
    /**
     * Nothing here changes this flag, so isActionBar always returns false.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkUserLogin(true)) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            mRegisterView = (Button) findViewById(R.id.sign_up);
            mRegisterView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "RegisterActivity");
                }
            });
            mSignInView = (TextView) findViewById(R.id.sign_in);
            mSignInView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "LoginActivity");
                }
            });
            mLanguageView = (TextView) findViewById(R.id.language);
            mLanguageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Base.getInstance().startApplicationActivity("LanguageActivity");
                }
            });

            // The social box is shown only when the users_connections module is active and at
            // least one of the Facebook or Google app ids is non-empty. For example, with the
            // module active, an empty Facebook id and a set Google id, the fragment is added. Both
            // getters must return non-null, since isEmpty is called on each.
            if (Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                    (!Base.getInstance().getFacebookAppId().isEmpty() ||
                            !Base.getInstance().getGoogleAppId().isEmpty())) {
                try {
                    // The fragment class is loaded by name, so this class has no compile-time
                    // reference to the module; a missing class is reported below instead of being
                    // linked.
                    Class<?> socialFragmentClass = Class.forName("com.selnorix.dpokeke.modules.users_connections.SocialLoginFragment");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);
                    // After recreation the tagged fragment already exists, so it is added only
                    // when the lookup finds nothing.
                    if (fragment == null) {
                        transaction.add(R.id.social_box, (Fragment) socialFragmentClass.newInstance(), SOCIAL_BOX);
                    }
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (ClassNotFoundException e) {
                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                } catch (InstantiationException e) {
                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                } catch (IllegalAccessException e) {
                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                }
            } else {
                findViewById(R.id.social_box).setVisibility(View.GONE);
            }
        }
    }
    public int getActivityLayout() {
        return R.layout.content_start;
    }
    public boolean isActionBar() {
        return actionBarEnabled;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so labels refresh after returning from the language screen.
        setLangs();
    }
    protected LanguagePages setLangs() {
        // Each lookup passes the key plus the bundled string resource as a second argument.
        LanguagePages lang = super.setLangs();

        mRegisterView.setText(lang.get("btn_register", getString(R.string.btn_register)));
        // The sign-in label is upper-cased with the default locale.
        mSignInView.setText(lang.get("btn_login", getString(R.string.btn_login)).toUpperCase());
        mLanguageView.setText(lang.get("btn_change_lang", getString(R.string.link_language)));

        return lang;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
