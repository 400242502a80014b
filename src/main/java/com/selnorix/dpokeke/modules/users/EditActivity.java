/*
 * Android screen where the logged-in user edits their profile, in one of two modes picked by the
 * "sectionCode" intent extra. Without it, the screen shows the general form (nickname, names,
 * partner age range, a "looking for" radio group) and a SelectCountryFragment for location. With
 * it, the screen loads that section's fields from UsersApiClient into an EditAdapter list. Saving
 * copies the form and the fragment's location onto the shared User, saves it, re-initialises Base
 * and then navigates away. The nested LookingForTypes observes UserTypes to keep the radio options
 * current and is unregistered in onDestroy.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.UserTypes;
import com.selnorix.application.util.Utils;
import com.selnorix.application.widgets.GroupButton;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.countries.SelectCountryFragment;
import com.selnorix.dpokeke.modules.users.adapters.EditAdapter;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditActivity extends BaseActivity implements Observer {
    /**
     * Both orientations use one column, so setSectionsLayout gives a single-column list either
     * way.
     */
    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRAIT = 1;
    /**
     * The same tag is used to add the country fragment in onCreate and to find it again in
     * attemptSave.
     */
    private static final String SELECT_COUNTRY_BOX = "select_country_box";
    private EditText mFirstName;
    private EditText mLastName;
    private RadioGroup mLookingForView;
    private EditText mUsername;
    private User mUser;
    /**
     * Location starts from the stored user and is replaced by the fragment's selection when
     * saving.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private EditText etAgeFrom;
    private EditText etAgeTo;
    private Button btSave;
    private View mGeneral;
    private RecyclerView mSections;
    /**
     * Used only in section mode; its data is cleared in onDestroy.
     */
    private EditAdapter adapter = new EditAdapter(this);
    /**
     * A null or empty value selects the general form; any other value selects section mode.
     */
    private String sectionCode;
    private String sectionName;
    private String focusOnElement;
    /**
     * Kept so onDestroy can remove this observer from UserTypes.
     */
    private LookingForTypes dropdownTypes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs only when checkUserLogin(true) returns true.
        if (checkUserLogin(true)) {
            mUser = AuthUser.getInstance().load();
            countryCode = mUser.getCountryCode();
            regionId = mUser.getRegionId();
            cityId = mUser.getCityId();

            mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
            // The constructor registers itself with UserTypes and fills the radio group,
            // preselecting the user's current type.
            dropdownTypes = new LookingForTypes(mLookingForView, mUser);

            mUsername = (EditText) findViewById(R.id.username);
            mUsername.setText(mUser.getNickname());

            mFirstName = (EditText) findViewById(R.id.fname);
            mFirstName.setText(mUser.getFirstName());

            mLastName = (EditText) findViewById(R.id.sname);
            mLastName.setText(mUser.getSurname());

            etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
            etAgeFrom.setText(String.valueOf(mUser.getAgeMin()));

            etAgeTo = (EditText) findViewById(R.id.etAgeTo);
            etAgeTo.setText(String.valueOf(mUser.getAgeMax()));

            btSave = (Button) findViewById(R.id.bt_save);
            btSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptSave();
                }
            });

            mGeneral = findViewById(R.id.general);
            mSections = (RecyclerView) findViewById(R.id.sections);

            Intent intent = getIntent();
            sectionCode = intent.getStringExtra("sectionCode");
            sectionName = intent.getStringExtra("sectionName");

            focusOnElement = intent.getStringExtra("focus_on");

            if (sectionCode == null || sectionCode.isEmpty()) {
                // when redirect to countries block
                Bundle params = new Bundle();
                // The fragment starts from the stored location, so an untouched selection saves
                // the same values back.
                params.putString("country_code", countryCode);
                params.putInt("region_id", regionId);
                params.putInt("city_id", cityId);

                SelectCountryFragment countryFragment = new SelectCountryFragment();
                countryFragment.setArguments(params);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // The fragment is added only if none with this tag already exists, such as one the
                // fragment manager has restored.
                Fragment country = fragmentManager.findFragmentByTag(SELECT_COUNTRY_BOX);
                if (country == null) {
                    fragmentTransaction.add(R.id.select_country_box, countryFragment, SELECT_COUNTRY_BOX);
                }
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                // With focus_on set to "location", the country box is made focusable and takes
                // focus.
                if (focusOnElement != null && focusOnElement.equals("location")) {
                    LinearLayout scbox = (LinearLayout) findViewById(R.id.select_country_box);
                    scbox.setFocusableInTouchMode(true);
                    scbox.requestFocus();
                }

                mGeneral.setVisibility(View.VISIBLE);
                mSections.setVisibility(View.GONE);
            } else {
                // when redirect to custom section
                mGeneral.setVisibility(View.GONE);
                mSections.setVisibility(View.VISIBLE);
                // Section mode sets the adapter, title and layout first, and then fetches the
                // fields.
                mSections.setAdapter(adapter);
                setTitle(sectionName);
                setSectionsLayout();
                sectionData();
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_edit;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }


    /**
     * Fetches the fields for sectionCode and hands them to the adapter together with the code.
     * Only success is handled here, so on failure the list stays empty.
     */
    public void sectionData() {
        UsersApiClient.getInstance().getSection(sectionCode,new UsersResponseHandler() {
            @Override
            public void onSuccess(BaseField[] fields) {
                if (EditActivity.this != null) {
                    adapter.setData(sectionCode, fields);
                }
            }
        });
    }

    private void attemptSave() {
        if (mUser != null) {

            // The fragment exists only in general mode, so in section mode the location fields
            // keep the user's stored values.
            SelectCountryFragment selectCountryFrag = (SelectCountryFragment) getSupportFragmentManager()
                    .findFragmentByTag(SELECT_COUNTRY_BOX);
            if (selectCountryFrag != null) {
                countryCode = selectCountryFrag.getCountryCode();
                regionId = selectCountryFrag.getRegionId();
                cityId = selectCountryFrag.getCityId();
            }

            // The nickname needs at least 5 characters. For example, "anna" (4) shows the error
            // snackbar, and nothing is written to mUser or saved.
            if (mUsername.getText() != null && mUsername.getText().length() >= 5) {

                // Each radio button's tag holds the type code, which becomes the user's lookingFor
                // value.
                View rb = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
                mUser.setLookingFor(String.valueOf(rb.getTag()));

                mUser.setNickname(mUsername.getText().toString());
                mUser.setFirstName(mFirstName.getText().toString());
                mUser.setSurname(mLastName.getText().toString());

                // An empty or non-numeric age field gives 0, which the save leaves out, so the
                // stored age stays.
                mUser.setAgeMin(Utils.toInt(etAgeFrom.getText().toString()));
                mUser.setAgeMax(Utils.toInt(etAgeTo.getText().toString()));

                mUser.setCountryCode(countryCode);
                mUser.setRegionId(regionId);
                mUser.setCityId(cityId);

                // This flag is set back to true only when the re-initialisation after a successful
                // save succeeds.
                mUser.needSaveUserLogo = false;
                // The progress indicator is hidden in every callback below.
                showProgress(true);
                mUser.save(new UsersResponseHandler() {
                    @Override
                    public void onSuccess() {
                        LanguagePages lp = LanguagePages.getInstance();
                        showMessage(lp.get("text_saved", getString(R.string.message_profile_saved)));

                        // After a successful save, Base is re-initialised. Its success and failure
                        // paths navigate the same way.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                mUser.needSaveUserLogo = true;
                                showProgress(false);
                                // Coming straight from RegisterActivity, the user goes to
                                // MainActivity rather than back to the registration screen.
                                // Otherwise the screen just goes back.
                                String previousActivityName = History.getInstance().getPreviousActivityName();
                                if (previousActivityName.equals("com.selnorix.dpokeke.modules.users.RegisterActivity")) {
                                    Base.getInstance().startApplicationActivity("MainActivity");

                                } else {
                                    onBackPressed();
                                }
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                showProgress(false);

                                String previousActivityName = History.getInstance().getPreviousActivityName();
                                if (previousActivityName.equals("com.selnorix.dpokeke.modules.users.RegisterActivity")) {
                                    Base.getInstance().startApplicationActivity("MainActivity");

                                } else {
                                    onBackPressed();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        // On save failure the user stays on the form and sees the returned
                        // messages.
                        showProgress(false);
                        showMessages(messages);
                    }
                });

            } else {
                // Uses the localized text when LanguagePages has the key, and the string resource
                // otherwise.
                LanguagePages lp = LanguagePages.getInstance();
                Snackbar.make(mUsername, lp.get("error_username", getString(R.string.error_username)), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Picks the grid column count by current orientation. It runs only in section mode, where
     * mSections is shown.
     */
    private void setSectionsLayout() {
        int orientation = getResources().getConfiguration().orientation;

        int columns;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = COLUMN_OF_LANDSCAPE;
        } else {
            columns = COLUMN_OF_PORTRAIT;
        }
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this,columns,GridLayoutManager.VERTICAL,false);
        mSections.setLayoutManager(mGridLayoutManager);
    }

    @Override
    public void update(Observable observable, Object data) {
        mUsername.setText(mUser.getNickname());
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getSurname());
        etAgeFrom.setText(String.valueOf(mUser.getAgeMin()));
        etAgeTo.setText(String.valueOf(mUser.getAgeMax()));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide every menu item on this screen
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregistering dropdownTypes stops UserTypes from calling into the radio group of a
        // destroyed screen.
        adapter.clearData();
        UserTypes.getInstance().deleteObserver(dropdownTypes);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lp = super.setLangs();

        getSupportActionBar().setTitle(lp.get("title_edit_profile", getString(R.string.title_activity_edit)));
        ((TextView) findViewById(R.id.tvLookingFor)).setText(lp.get("field_looking_for", getString(R.string.field_looking_for)));
        ((TextInputLayout) findViewById(R.id.tiUsername)).setHint(lp.get("field_nickname", getString(R.string.prompt_username)));
        ((TextInputLayout) findViewById(R.id.tiFname)).setHint(lp.get("field_fname", getString(R.string.prompt_fname)));
        ((TextInputLayout) findViewById(R.id.tiSname)).setHint(lp.get("field_sname", getString(R.string.prompt_sname)));
        ((TextView) findViewById(R.id.tvAge)).setText(lp.get("field_partner_age", getString(R.string.field_partner_age)));
        ((TextView) findViewById(R.id.tvLocation)).setText(lp.get("field_my_location", getString(R.string.field_my_location)));

        ((Button) findViewById(R.id.bt_save)).setText(lp.get("btn_save", getString(R.string.button_save)));

        return lp;
    }

    /**
     * Keeps a GroupButton built on the radio group in step with the UserTypes map, and selects the
     * user's current type once at construction.
     */
    private class LookingForTypes implements Observer {
        private GroupButton mGroupButton;

        public LookingForTypes(RadioGroup radioGroupView, User user) {
            UserTypes types = UserTypes.getInstance();
            types.addObserver(this);

            // i ends as the position of the user's type code in the map's iteration order. For
            // keys [a, b, c] and code "b", i is 1.
            int i = 0;

            Log.d("User type","user.getLookingFor().getCode() = " + user.getLookingFor().getCode());

            for (Map.Entry<String, String> entry : types.get().entrySet()) {
                if (entry.getKey().equals(user.getLookingFor().getCode())) {
                    break;
                }
                i++;
            }

            // When no key matches, the loop finishes with i equal to the map size. For code "z"
            // with 3 keys, i is 3, so it falls back to the first option, 0.
            if (i == types.get().size()) {
                i = 0;
            }

            // Options come from getUserTypes, which iterates the same map, so i indexes the
            // matching button.
            this.mGroupButton = new GroupButton(radioGroupView);
            this.mGroupButton.setOptions(getUserTypes());
            Log.d("getUserTypes","getUserTypes=");
            this.mGroupButton.setSelectedIndex(i);
        }

        /**
         * Replaces the options when UserTypes changes. The selected index is not reapplied here.
         */
        public void update(Observable observable, Object data) {
            this.mGroupButton.setOptions(getUserTypes());
        }

        /**
         * Copies the map into a LinkedHashMap, keeping the source's iteration order and passing
         * each value through String.valueOf.
         */
        private LinkedHashMap<String, String> getUserTypes() {
            Map<String, String> items = UserTypes.getInstance().get();
            LinkedHashMap<String, String> options = new LinkedHashMap();
            for (Map.Entry<String, String> entry : items.entrySet()) {
                options.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return options;
        }
    }
}
