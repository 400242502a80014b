/*
 * Shows the users found within a circle around a point passed in by the launching intent, as a
 * grid that reflows between portrait and landscape. onCreate wires the views and reads the circle
 * parameters, then calls populateUsers. populateUsers posts the search and turns each returned
 * user map into a User for the adapter, or shows the empty message when the server reports zero.
 * The stored count decides whether the map menu action opens NearestUsersMapActivity with the same
 * centre and range. nextPage advances the page number and repeats the same request.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.users.adapters.NearestUsersListAdapter;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class NearestUsersListActivity extends BaseActivity {

    /**
     * Grid column counts chosen by setRecyclerViewLayout from the current orientation.
     */
    private static final int COLUMN_OF_LANDSCAPE = 3;
    private static final int COLUMN_OF_PORTRAIT = 2;
    private NearestUsersListAdapter adapter = new NearestUsersListAdapter();
    /**
     * Path prefix; populateUsers appends order, direction and page to it, e.g.
     * "nearest_users/searchNearestUsers/date_created/DESC/1" for the first page.
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created";
    private String orderDirection = "DESC";
    private int page = 1;
    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * Radius from the intent, multiplied by 1000 before it is sent and passed on unchanged to the
     * map activity.
     */
    private Integer range = 0;
    /**
     * Total reported by the last successful response; while it is 0 the map menu action does
     * nothing here.
     */
    private int count = 0;
    private TextView mNoUsers;
    private RecyclerView mUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when checkUserLogin(true) returns true are the views wired and the request sent.
        if(checkUserLogin(true)) {
            mNoUsers = (TextView)findViewById(R.id.tvNoUsers);
            mNoUsers.setVisibility(View.GONE);

            mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
            mUsers.setHasFixedSize(true);
            // The adapter must be attached before setRecyclerViewLayout, because its span lookup
            // casts mUsers.getAdapter() to NearestUsersListAdapter.
            mUsers.setAdapter(adapter);

            setRecyclerViewLayout();

            try {
                // Same "lat", "lon" and "range" keys that onOptionsItemSelected writes when it
                // launches the map view.
                latitude = getIntent().getStringExtra("lat");
                longitude = getIntent().getStringExtra("lon");
                range = getIntent().getIntExtra("range", 0);
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.WARNING);
                Messages.getInstance().add("Parameters not defined!");
                finish();
            }

            populateUsers();
        }
    }

    private void populateUsers() {
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", latitude);
        params.put("circle_center_lon", longitude);
        // The radius is scaled by 1000, so a range extra of 5 is sent as 5000.
        params.put("circle_radius", range * 1000);

        ApiClient.getInstance().post(this.getNearestUsersMethod + this.order + "/" + this.orderDirection + "/" + this.page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (NearestUsersListActivity.this != null) {
                    Log.d("APP", "Success = " + response);
                    if (Base.getInstance().checkPermissions(response)) {
                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        // The server sends count as a string, so it is parsed; a value of 0
                        // switches to the empty-state text instead of the grid.
                        count = Integer.parseInt((String) data.get("count"));
                        if (count == 0) {
                            mNoUsers.setVisibility(View.VISIBLE);
                            mUsers.setVisibility(View.GONE);
                        } else {
                            ArrayList<User> users = new ArrayList<>();
                            ArrayList<Map<String, Object>> _users = (ArrayList<Map<String, Object>>) data.get("users");
                            for (Map<String, Object> user : _users) {
                                // Each field is cast to the type the response carries: gid is a
                                // string parsed to an int, lat and lon arrive as Double.
                                String id = (String)user.get("gid");
                                Double lat =  (Double)user.get("lat");
                                Double lon = (Double)user.get("lon");
                                String info = (String)user.get("info");
                                String userLogo = (String)user.get("logo");
                                String location = (String)user.get("location");

                                User nearestUser = new User();
                                nearestUser.setId(Integer.parseInt(id));
                                nearestUser.setName(info);
                                nearestUser.setLatitude(lat);
                                nearestUser.setLongitude(lon);
                                nearestUser.setIcon("big", userLogo);
                                nearestUser.setLocation(location);

                                users.add(nearestUser);
                            }
                            mNoUsers.setVisibility(View.GONE);
                            mUsers.setVisibility(View.VISIBLE);
                            // Passes the server's total alongside this page's users.
                            adapter.updateData(users, count);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                if (NearestUsersListActivity.this != null) {
                    Log.d("APP", "Failure = " + response);
                }
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;

        // Landscape gives 3 columns, any other orientation gives 2.
        int numberOfColumns = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRAIT;
        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, LinearLayoutManager.VERTICAL, false);
        mUsers.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A footer position takes the whole row, e.g. 3 spans in landscape; every other
                // item takes one cell.
                return ((NearestUsersListAdapter)mUsers.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Moves to the following page and reuses populateUsers, so order, direction and circle stay as
     * set in onCreate.
     */
    public void nextPage(){
        this.page ++;
        populateUsers();
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users_list;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_nearest_users;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The map action is honoured only after a response reported at least one user; otherwise
        // it falls through to the base handling.
        if (item.getItemId() == R.id.action_map && count > 0) {
            Intent intent = new Intent(this, NearestUsersMapActivity.class);
            intent.putExtra("lat", this.latitude);
            intent.putExtra("lon", this.longitude);
            intent.putExtra("range", this.range);
            this.startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("title_nearest_users", getTitle().toString()));
        return langs;
    }

    @Override
    public void setHistory() {
        // Marks the stored intent with no_finish before its extras are recorded in History.
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(getClass().getCanonicalName(), getIntent().getExtras());
    }
}
