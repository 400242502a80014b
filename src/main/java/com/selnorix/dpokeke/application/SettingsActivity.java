/*
 * Shows the settings entries as a list: onCreate builds an empty adapter only for a logged-in
 * user, and setLangs fills it with the entry names in the server's language, using string
 * resources where a text is missing.
 */
package com.selnorix.dpokeke.application;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.application.adapters.SettingsAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The settings list: my profile (with the users module), change email, change password,
 * language, feedback and logout, in the order that SettingsAdapter opens them.
 */
public class SettingsActivity extends BaseActivity {

    private SettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in user nothing below is built and the adapter stays unset.
        if (!checkUserLogin(true)) {
            return;
        }

        adapter = new SettingsAdapter();
        RecyclerView list = (RecyclerView) findViewById(R.id.container);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_settings;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_settings;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("settings", getString(R.string.menu_settings)));

        ArrayList<String> names = new ArrayList<>();
        // The profile entry is added only when the users module is active, so the list has five or
        // six names and each later entry's position shifts by one; SettingsAdapter opens entries
        // in this order.
        if (Arrays.asList(Base.getActiveModules()).contains("users")) {
            names.add(languagePages.get("page_my_profile", getString(R.string.menu_my_profile)));
        }
        names.add(languagePages.get("btn_change_email", getString(R.string.btn_change_email)));
        names.add(languagePages.get("btn_change_password", getString(R.string.btn_change_password)));
        names.add(languagePages.get("btn_change_lang", getString(R.string.btn_change_lang)));
        names.add(languagePages.get("text_feedback", getString(R.string.text_feedback)));
        names.add(languagePages.get("btn_logout", getString(R.string.btn_logout)));
        // setLangs can run more than once, so the old names are cleared before the new ones are
        // set rather than added after them.
        adapter.clearData();
        adapter.setData(names.toArray(new String[names.size()]));

        return languagePages;
    }
}
