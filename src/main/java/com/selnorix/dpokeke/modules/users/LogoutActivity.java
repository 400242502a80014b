/*
 * Logs the user out as soon as the screen is created. It shows a progress indicator and asks
 * UsersApiClient to log out. On success it signs out of Google Sign-In, stops the backend manager,
 * clears stored settings and the AuthUser singleton, records the start activity in History,
 * re-initialises Base and then opens the users module's LoginActivity. On failure it hides the
 * progress indicator and shows the server's messages, leaving the user on this screen. The title
 * comes from the btn_logout translation, and every options menu item is hidden.
 */
package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.auth.api.Auth;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.MainMenu;
import com.selnorix.application.models.Settings;
import com.selnorix.backend.models.BackendManager;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

public class LogoutActivity extends BaseActivity {

    @Override
    public void setHistory() {
        // do not save in history
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There is no confirmation step, so opening this activity is itself the logout action.
        attemptLogout();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_logout;
    }

    private void attemptLogout() {
        showProgress(true);
        UsersApiClient.getInstance().logout(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                if(LogoutActivity.this != null) {

                    // A failed Google sign-out is only reported, so the local session below is
                    // still cleared.
                    try {
                        // sign out from Google if the client is connected
                        if(LogoutActivity.this.client.isConnected())
                            Auth.GoogleSignInApi.signOut(LogoutActivity.this.client);

                    } catch (Exception e) {
                        Base.crashReport(e, CrashLoggingLevel.ERROR);
                    }

                    // Local session state is cleared only after the server has confirmed the
                    // logout; on failure it stays intact.
                    BackendManager.getInstance().stop();
                    Settings.getInstance().clearUserData();
                    AuthUser.getInstance().clear();

                    History.getInstance().add(Base.getInstance().getApplicationPackageName() + ".application.StartActivity", new Bundle());
                    // An init failure is not shown to the user: both branches open LoginActivity,
                    // and only the success path first clears the menu indicators.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            MainMenu.getInstance().clearIndicators();
                            Base.getInstance().startModuleActivity("users", "LoginActivity");
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            Base.getInstance().startModuleActivity("users", "LoginActivity");
                        }
                    });

                }
            }

            @Override
            public void onFailure(String[] messages) {
                if(LogoutActivity.this != null) {
                    showProgress(false);
                    showMessages(messages);
                }
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // Falls back to the activity's current title when btn_logout has no translation.
        getSupportActionBar().setTitle(langs.get("btn_logout", getTitle().toString()));

        return langs;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every item each time the menu is prepared, so no menu action is offered on this
        // screen.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
