/*
 * Shows the signed-in user's balance and the packages and services they bought, and lets them
 * activate a bought service. onCreate builds the adapter with the current balance and registers as
 * an observer of AuthUser. It then loads packages and services one after the other.
 * activateService() marks a service active after the server confirms it. Any notification from
 * AuthUser redraws the balance until onDestroy removes the observer.
 */
package com.selnorix.dpokeke.modules.users_payments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.packages.api.PackagesApiClient;
import com.selnorix.dpokeke.modules.packages.handlers.PackagesResponseHandler;
import com.selnorix.dpokeke.modules.packages.models.UserPackage;
import com.selnorix.dpokeke.modules.services.api.ServicesApiClient;
import com.selnorix.dpokeke.modules.services.handlers.ServicesResponseHandler;
import com.selnorix.dpokeke.modules.services.models.UserService;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users_payments.adapters.AccountAdapter;
import com.selnorix.dpokeke.modules.users_payments.models.Account;

import java.util.Observable;
import java.util.Observer;

/**
 * The user's account: the balance, the packages and services bought, and the activation of a
 * bought service. It observes AuthUser so the balance is redrawn when it changes.
 */
public class AccountActivity extends BaseActivity implements Observer {

    private AccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below runs only when a user is logged in. The observer is registered only
        // here, so update() never runs while adapter is null.
        if (checkUserLogin(true)) {
            adapter = new AccountAdapter(this, Account.getValue());
            RecyclerView list = (RecyclerView) findViewById(R.id.account_list);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(adapter);

            // AuthUser is a singleton that outlives this activity, so this registration is paired
            // with deleteObserver in onDestroy.
            AuthUser.getInstance().addObserver(this);

            populateData();
        }
    }

    /**
     * Loads the packages, then the services, and shows both at once.
     */
    private void populateData() {
        showProgress(true);
        // The services request starts only after the packages arrive. If either request fails, the
        // progress is hidden, the errors are shown and the adapter gets nothing.
        PackagesApiClient.getInstance().getMyPackages(new PackagesResponseHandler() {
            @Override
            public void onSuccess(final UserPackage[] packages) {
                ServicesApiClient.getInstance().getMyServices(new ServicesResponseHandler() {
                    @Override
                    public void onSuccess(UserService[] services) {
                        showProgress(false);
                        // Both lists reach the adapter in one call, once both are known.
                        adapter.setServices(services, packages);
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

    /**
     * Shows the progress while the server activates the service, then shows the server's messages
     * in either case.
     */
    public void activateService(final UserService userService) {
        showProgress(true);
        ServicesApiClient.getInstance().activateService(userService, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);
                showMessages(messages);
                // setActive(true)'s return value goes to updateService, so only that row changes.
                adapter.updateService(userService.setActive(true));
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_account;
    }

    @Override
    public boolean isBackNavigation() {
        // A top-level screen reached from the navigation menu, not by back navigation.
        return false;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_account;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // Falls back to the activity's own title when no "page_account" text exists.
        getSupportActionBar().setTitle(languagePages.get("page_account", getTitle().toString()));
        return languagePages;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Rereads the balance through Account.getValue() and ignores the arguments. User also
        // notifies on load() and when a picture arrives, so those events redraw the balance too.
        adapter.setAccount(Account.getValue());
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy(), so the singleton stops calling into this finished
        // activity.
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
    }
}
