/*
 * Fills the user search with a filter map built from the form. getUsers is the list's page loader:
 * it builds the form on its first call, then sends the form's current values with each page
 * request. The form fields stay null until that first call, so getFilters depends on setUpForm
 * having run before it. The age fields start from the site's age range, the location picker starts
 * with no country, and the button reloads the list.
 */
package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.application.models.UserTypes;
import com.selnorix.application.widgets.GroupButton;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.modules.countries.SelectCountryFragment;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The home list's user cards, filtered by the form above them: the type of user looked for, an age
 * range within the site's ages and a location. The search button shows the list again from page 1.
 */
public class SearchActivity extends MainActivity {

    private RadioGroup mLookingFor;
    private EditText mAgeMin, mAgeMax;
    private SelectCountryFragment mLocation;

    /**
     * MainActivity's onCreate asks for the first page, so the form is set up at that first call.
     */
    @Override
    protected void getUsers(int page, UsersResponseHandler handler) {
        // mLookingFor also serves as the set-up flag: it is null only before setUpForm, so the
        // form is built once and later pages reuse it.
        if (mLookingFor == null) {
            setUpForm();
        }
        UsersApiClient.getInstance().getUsers(getFilters(), page, handler);
    }

    private void setUpForm() {
        mLookingFor = (RadioGroup) findViewById(R.id.search_looking_for);
        // The radio options come from a copy of the site's user types, and the LinkedHashMap keeps
        // them in the order the source map gives them.
        new GroupButton(mLookingFor).setOptions(new LinkedHashMap<>(UserTypes.getInstance().get()));
        mAgeMin = (EditText) findViewById(R.id.search_age_min);
        mAgeMax = (EditText) findViewById(R.id.search_age_max);
        mAgeMin.setText(String.valueOf(Settings.getInstance().getAgeMin()));
        mAgeMax.setText(String.valueOf(Settings.getInstance().getAgeMax()));
        mLocation = new SelectCountryFragment();
        Bundle params = new Bundle();
        params.putString(SelectCountryFragment.COUNTRY_CODE_KEY, "");
        mLocation.setArguments(params);
        // The picker goes into the search_location container, and commit() schedules the
        // transaction to run later rather than at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.search_location, mLocation).commit();
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    private HashMap<String, String> getFilters() {
        HashMap<String, String> filters = new HashMap<>();
        // With no button checked the id is -1, so findViewById finds no view and user_type is left
        // out of the filters.
        View type = mLookingFor.findViewById(mLookingFor.getCheckedRadioButtonId());
        if (type != null) {
            filters.put("user_type", String.valueOf(type.getTag()));
        }
        // Both ages are always sent, trimmed of spaces but not checked, so a field the user
        // cleared goes as an empty string.
        filters.put("age_min", mAgeMin.getText().toString().trim());
        filters.put("age_max", mAgeMax.getText().toString().trim());
        if (!TextUtils.isEmpty(mLocation.getCountryCode())) filters.put("id_country", mLocation.getCountryCode());
        // Region and city ids are sent only when positive. For example, region 12 with city 0
        // sends id_region only.
        if (mLocation.getRegionId() > 0) filters.put("id_region", String.valueOf(mLocation.getRegionId()));
        if (mLocation.getCityId() > 0) filters.put("id_city", String.valueOf(mLocation.getCityId()));
        return filters;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_search;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_search;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // The title and the button share the "search" text, and both fall back to the built-in
        // menu_search string when the language pages lack it.
        getSupportActionBar().setTitle(langs.get("search", getString(R.string.menu_search)));
        ((TextView) findViewById(R.id.search_looking_for_label)).setText(langs.get("field_looking_for", getString(R.string.search_looking_for)));
        ((TextView) findViewById(R.id.search_age_label)).setText(langs.get("field_age_range", getString(R.string.search_age)));
        ((Button) findViewById(R.id.search_button)).setText(langs.get("search", getString(R.string.menu_search)));
        return langs;
    }
}
