package com.selnorix.dpokeke.modules.users;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Asks for a range and lists the users within it around the device's location, which Android's
 * location service gives, in NearestUsersListActivity.
 */
public class NearestUsersActivity extends BaseActivity {

    private EditText mRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkUserLogin(true)) {
            mRange = (EditText) findViewById(R.id.range);
            findViewById(R.id.button_find).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    find();
                }
            });
        }
    }

    @SuppressWarnings("MissingPermission")
    private void find() {
        int range = 0;
        try {
            range = Integer.parseInt(mRange.getText().toString().trim());
        } catch (NumberFormatException e) {
            // left at 0, refused below
        }
        if (range <= 0) {
            mRange.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            return;
        }
        // Without the permission it is asked for; the user tries again once it is granted.
        if (!getPermissions(new ArrayList<>(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION)))) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            showMessage(getString(R.string.error_no_location));
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("lat", String.valueOf(location.getLatitude()));
        extras.putString("lon", String.valueOf(location.getLongitude()));
        extras.putInt("range", range);
        Base.getInstance().startActivityWithoutFinishing("users", "NearestUsersListActivity", extras);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_nearest_users;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("title_nearest_users", getString(R.string.menu_nearest_users)));
        return langs;
    }
}
