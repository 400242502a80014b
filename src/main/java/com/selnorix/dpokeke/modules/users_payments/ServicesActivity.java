/*
 * Shows the user's services and memberships in two swipeable tabs, with the account balance above
 * them. After checkUserLogin passes, it sets up the pager and tab strip, registers itself as an
 * observer on the loaded AuthUser, and shows the balance with the currency abbreviation. Whenever
 * AuthUser notifies, update reads Account.getValue again and redraws the balance. The
 * "select_group" extra, which GroupActivity sets, opens the memberships tab, and onDestroy removes
 * the observer.
 */
package com.selnorix.dpokeke.modules.users_payments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users_payments.models.Account;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ServicesActivity extends BaseActivity implements Observer {

    private RelativeLayout mAddMoney;
    private TextView mAccount;
    /**
     * These indices match the positions used by the pager adapter: 0 for services and 1 for
     * memberships.
     */
    public int SERVICES_TAB = 0;
    public int GROUP_TAB = 1;
    ViewPager pager;
    /**
     * Read once when the activity is constructed; a null value from Account becomes 0.
     */
    private Double account = Account.getValue() != null ? Account.getValue() : 0d;
    PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, nothing below is set up and no observer is registered.
        if (checkUserLogin(true)) {

            pager = (ViewPager) findViewById(R.id.services_pager);
            pagerAdapter = new ServicesFragmentPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.services_tabs);
            tabs.setViewPager(pager);

            // Registers this activity on the object that load returns, so balance changes reach
            // update.
            AuthUser.getInstance().load().addObserver(this);

            mAccount = (TextView) findViewById(R.id.account);
            mAddMoney = (RelativeLayout) findViewById(R.id.account_block);

            // Here the currency is read from the settings without a fallback, so the "currency"
            // entry must be present.
            final String abbr = String
                            .valueOf(((Map<String,Object>)Settings.getInstance().getProperties().get("currency")).get("abbr"));
            // The regex removes a trailing dot and zeros. Example: 25.0 with abbr "USD" shows
            // "USD25", while 12.5 shows "USD12.5".
            mAccount.setText(account != null ? abbr + String.valueOf(account).replaceAll("\\.0*$", "") : "...");

            mAddMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity");
                }
            });

            // GroupActivity sets this extra after a purchase or when Back is pressed there, so the
            // user returns to the memberships tab.
            boolean groupTab = getIntent().getBooleanExtra("select_group", false);
            if (groupTab) {
                pager.setCurrentItem(GROUP_TAB);
            } else {
                pager.setCurrentItem(SERVICES_TAB);
            }
        }
    }

    @Override
    public boolean isBackNavigation(){
        return false;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_services;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_services;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores the notification's arguments and reads the current balance from Account.
        setAccount(Account.getValue());
    }

    public void setAccount(Double value) {
        account = value;
        final String abbr = String
                .valueOf(((Map<String,Object>)Settings.getInstance().getProperties().get("currency")).get("abbr"));
        // A null balance shows "..." in place of an amount.
        mAccount.setText(account != null ? abbr + String.valueOf(account).replaceAll("\\.0*$", "") : "...");
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        this.getSupportActionBar().setTitle(languagePages.get("page_services", getTitle().toString()));

        ((TextView) findViewById(R.id.account_title))
                .setText(languagePages.get("services_your_account", getString(R.string.text_account)));

        ((TextView) findViewById(R.id.services_add_money))
                .setText(languagePages.get("services_add_money", getString(R.string.text_add_money)));

        return languagePages;
    }

    @Override
    protected void onDestroy() {
        // Removes the observer before destruction so the shared AuthUser no longer calls into this
        // activity.
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Builds the tab at each position: 0 is ServicesFragment and 1 is MembershipsFragment.
     * getCount fixes the number of tabs at 2.
     */
    private class ServicesFragmentPagerAdapter extends FragmentPagerAdapter {

        public ServicesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final LanguagePages languagePages = LanguagePages.getInstance();
            String  title;
            switch (position) {
                case 0:
                    // Tab titles come from the language pages, falling back to the app's string
                    // resources.
                    title =  languagePages.get("page_services", getString(R.string.title_activity_services));
                    break;
                case 1:
                    title = languagePages.get("page_memberships", getString(R.string.title_activity_memberships));
                    break;
                default:
                    title = languagePages.get("page_services", getString(R.string.title_activity_services));
                    break;
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new ServicesFragment();
                    break;
                case 1:
                    fragment = new MembershipsFragment();
                    break;
                default:
                    fragment = new ServicesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
