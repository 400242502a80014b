/*
 * Shows the user's received and sent files as two swipeable tabs, each an UploadsFragment chosen
 * by its position. The pager and its tab strip are set up only for a logged-in user; otherwise
 * onCreate stops after the base set-up.
 */
package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;

/**
 * The files sent to me and the files I sent, as two tabs of UploadsFragment.
 */
public class UploadsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkUserLogin(true)) {
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            // The adapter must be on the pager before the tab strip is linked, because the strip
            // builds its tabs from the adapter.
            pager.setAdapter(new UploadsPagerAdapter(getSupportFragmentManager()));
            ((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_uploads;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_uploads;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        getSupportActionBar().setTitle(lang.get("uploads", getString(R.string.menu_uploads)));
        return lang;
    }

    private class UploadsPagerAdapter extends FragmentPagerAdapter {

        UploadsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow getItem's order: position 0 is incoming and any other position is
            // outgoing.
            return getString(position == 0 ? R.string.uploads_incoming : R.string.uploads_outgoing);
        }

        /**
         * Page 0 lists the files received, page 1 the files sent.
         */
        @Override
        public Fragment getItem(int position) {
            return UploadsFragment.newInstance(position == 1);
        }

        @Override
        public int getCount() {
            // Two pages, matching the two branches of getPageTitle and getItem.
            return 2;
        }
    }
}
