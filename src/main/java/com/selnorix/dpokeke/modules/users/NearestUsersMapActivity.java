/*
 * Hosts a MapFragment for the circle described by the launching intent's "lat", "lon" and "range"
 * extras, under a toolbar whose back icon finishes the activity. The extras are copied into the
 * fragment's arguments under the same keys, the fragment is added to mapContainer, and the screen
 * is then recorded in History.
 */
package com.selnorix.dpokeke.modules.users;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.R;

public class NearestUsersMapActivity extends AppCompatActivity {

    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * Overwritten in onCreate by the "range" extra, which itself defaults to 0 when absent.
     */
    private Integer range = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.background));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.selnorix.application.R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LanguagePages langs = LanguagePages.getInstance();

        // The title text comes from LanguagePages under "title_nearest_users", falling back to the
        // activity's own title.
        getSupportActionBar().setTitle(langs.get("title_nearest_users", getTitle().toString()));
        try {
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon") ;
            range = getIntent().getIntExtra("range", 0);
        } catch (Exception e){
            Base.crashReport(e, CrashLoggingLevel.WARNING);
            Messages.getInstance().add("Parameters not defined!");
            this.finish();
        }
        MapFragment mapFragment = new MapFragment();

        // The fragment receives the circle through its arguments rather than through fields of
        // this activity.
        Bundle args = new Bundle();
        args.putString("lat", latitude);
        args.putString("lon", longitude);
        args.putInt("range", range);

        mapFragment.setArguments(args);

        FragmentManager manager =getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.mapContainer, mapFragment);
        transaction.commit();

        setHistoryNoFinish();
    }

    /**
     * Adds a no_finish extra to this intent and records the class name with the intent's extras in
     * History.
     */
    public void setHistoryNoFinish() {
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(getClass().getCanonicalName(), getIntent().getExtras());
    }
}
