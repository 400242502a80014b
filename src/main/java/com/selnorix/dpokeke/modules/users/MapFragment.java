/*
 * Shows on a Google map the users found within a radius of a point passed in the fragment
 * arguments. onCreateView reads lat, lon and range, inflates the layout once and requests the map
 * asynchronously. onMapReady then sets the map type and calls populateMarkers, which posts the
 * search and draws the results. Users sharing exact coordinates are grouped under one marker, and
 * tapping a marker opens a dialog listing them; choosing a row starts ProfileActivity with that
 * user's id. When the coordinates are missing or no users are found, a message is queued in
 * Messages and the host activity is finished.
 */
package com.selnorix.dpokeke.modules.users;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapFragment extends Fragment implements
        OnMapReadyCallback {

    private View view;
    private GoogleMap mMap;

    /**
     * When true, markers are added as draggable; nothing in this class changes it from false.
     */
    private boolean mEditable = false;
    /**
     * Code read by onMapReady: "1" normal, "2" satellite, "3" hybrid, "4" terrain, and any other
     * value normal.
     */
    private String mMapType = "1";
    /**
     * Only "1" fits the camera to all results; any other value centres on the search point at
     * mDefaultZoom.
     */
    private String mUseSmartZoom = "1";

    private Double mLatitudePos = 0.0;
    private Double mLongitudePos = 0.0;
    /**
     * Search radius from the range argument, multiplied by 1000 for circle_radius, so 10 sends
     * 10000.
     */
    private Integer mRange = 10;

    /**
     * Zoom applied when there is a single result or smart zoom is off.
     */
    private float mDefaultZoom = 10f;

    /**
     * Replaced by the users list from the latest successful response.
     */
    private ArrayList<Map<String, Object>> dataArray = new ArrayList<>();
    /**
     * Endpoint prefix; populateMarkers appends order, direction, page and a trailing true, giving
     * nearest_users/searchNearestUsers/date_created/DESC/1/true with the defaults.
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created";
    private String orderDirection = "DESC";
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both coordinates arrive as strings and range as an Integer. A missing argument or an
        // unparsable number lands in the catch, which reports it, queues a message and finishes
        // the activity.
        try {
            mLatitudePos = Double.parseDouble((String)getArguments().get("lat"));
            mLongitudePos = Double.parseDouble((String)getArguments().get("lon"));
            mRange = (Integer) getArguments().get("range");

        } catch(Exception e) {
            Base.crashReport(e, CrashLoggingLevel.WARNING);
            Messages.getInstance().add("Coordinates not defined!");
            getActivity().finish();
        }

        // The view is kept across calls, so the layout is inflated and the map requested only once
        // per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_map, null);

            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

            // onMapReady runs later, once the map is available; markers are requested only from
            // there, so mMap is set before populateMarkers uses it.
            mapFragment.getMapAsync(this);
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        switch(mMapType) {
            case "1":
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case "2":
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "3":
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case "4":
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

        populateMarkers();
    }

    private void populateMarkers() {
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", mLatitudePos);
        params.put("circle_center_lon", mLongitudePos);
        params.put("circle_radius", mRange * 1000);

        ApiClient.getInstance().post(getNearestUsersMethod + order + "/" + orderDirection + "/" + page + "/true", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // The response may arrive after the fragment has detached; a null context means
                // nothing is drawn.
                if(MapFragment.this.getContext() != null) {
                    Log.d("APP", "Success = " + response);

                    if (Base.getInstance().checkPermissions(response)) {
                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        int count = Integer.parseInt((String) data.get("count"));

                        // An empty result finishes the host activity with a queued message rather
                        // than showing an empty map.
                        if(count == 0) {
                            Messages.getInstance().add("No users found!");
                            MapFragment.this.getActivity().finish();

                        } else {
                            dataArray = (ArrayList<Map<String, Object>>) data.get("users");

                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            final  Map<Marker, ArrayList<Map<String, String>> > markerMap
                                  = new HashMap<Marker, ArrayList<Map<String, String>> >();


                            // iteratorList holds the indexes of entries already placed under a
                            // marker, so the outer loop skips them.
                            ArrayList<Integer> iteratorList = new ArrayList<>();
                            Integer markerIndex = 0;

                            for (final Map<String, Object> dataItem : dataArray) {
                                // Example: entries 0 and 2 share a position. Pass 0 groups both
                                // and records indexes 0 and 2. Pass 1 creates its own marker. Pass
                                // 2 finds 2 in the list and is skipped, leaving two markers.
                                if(iteratorList.contains(markerIndex)) {
                                    markerIndex++;
                                    continue;
                                }

                                final ArrayList<Map<String, String>> uniquePlace = new ArrayList<Map<String, String>>();
                                Double lt = (Double)dataItem.get("lat");
                                Double ln = (Double)dataItem.get("lon");

                                Integer uniqueIndex = 0;

                                // Compares against every entry, including the current one, so each
                                // group holds at least the entry itself. Exact Double equality is
                                // used, so positions that differ at all get separate markers.
                                for (final Map<String, Object> otherItem : dataArray) {
                                    Double ltParent = (Double)otherItem.get("lat");
                                    Double lnParent = (Double)otherItem.get("lon");
                                    // gid becomes the id and info the displayed name of each
                                    // grouped user.
                                    String id =  (String)otherItem.get("gid");
                                    String nickname =  (String)otherItem.get("info");

                                    if(lt.equals(ltParent) && ln.equals(lnParent)) {
                                        Map<String, String> placeMap = new HashMap<>();
                                        placeMap.put("id", id);
                                        placeMap.put("name", nickname );
                                        uniquePlace.add(placeMap);
                                        iteratorList.add(uniqueIndex);
                                    }

                                    uniqueIndex++;
                                }

                                // color is fixed at FFFFFF, so the check below always passes, and
                                // getMarkerIcon turns #FFFFFF into hue 0.
                                String color = "FFFFFF";
                                LatLng coordinates = new LatLng(lt, ln);
                                MarkerOptions markerItem = new MarkerOptions().position(coordinates);
                                // Every marker position feeds the bounds used to frame the camera
                                // after the loop.
                                builder.include(coordinates);

                                if (mEditable)
                                    markerItem.draggable(true);

                                final Marker marker = mMap.addMarker(markerItem);

                                // The click listener uses the marker object as the key to look up
                                // its user group.
                                markerMap.put(marker, uniquePlace);


                                Log.d("APP", "Color = " + color);
                                if (!color.equals("null")) {
                                    marker.setIcon(getMarkerIcon("#" + color));
                                }

                                // The map keeps a single marker click listener, so each pass
                                // replaces the previous one. Because all of them share markerMap,
                                // the last one serves every marker.
                                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker clickedMarker) {
                                        ArrayList<Map<String, String>>  userList = markerMap.get(clickedMarker);
                                        Log.d("APP", "MArker clicked! = " + userList);
                                        final Dialog dialog = new Dialog(getActivity());

                                        LanguagePages langs = LanguagePages.getInstance();
                                        dialog.setTitle(langs.get("text_select", getString(R.string.text_select)));
                                        dialog.setContentView(R.layout.marker_dialog_content);

                                        ListView lvUsersList = (ListView) dialog.findViewById(R.id.usersListView);
                                        // Dialog rows and listRelations are filled in the same
                                        // order, so a row position maps directly to that user's
                                        // id.
                                        String[] namesList = new String[userList.size()];

                                        int i = 0;
                                        final Map<Integer, String> listRelations = new HashMap<>();

                                        for(Map<String, String> user : userList) {
                                            namesList[i] = user.get("name");
                                            listRelations.put(i, user.get("id"));
                                            i++;
                                        }

                                        final ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(MapFragment.this.getContext(), android.R.layout.simple_list_item_1, namesList);
                                        lvUsersList.setAdapter(lAdapter);

                                        dialog.show();

                                        lvUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                // Ids arrive as strings and are parsed to int for
                                                // the ProfileActivity extra.
                                                final int userId = Integer.parseInt(listRelations.get(position));

                                                Intent intent = new Intent(MapFragment.this.getContext(), ProfileActivity.class);
                                                intent.putExtra("id", userId);
                                                startActivity(intent);
                                            }
                                        });

                                        // Returning true consumes the click, so the map's default
                                        // marker behaviour, the info window and camera move, does
                                        // not run.
                                        return true;
                                    }

                                });


                                markerIndex++;
                            }

                            LatLngBounds bounds = builder.build();

                            // A single result gives bounds around one point, so after fitting them
                            // the zoom is set to mDefaultZoom.
                            if(dataArray.size() == 1) {
                                // The explicit 100 by 100 pixel size with no padding lets this
                                // camera update run before the map view has been laid out.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                                mMap.moveCamera( CameraUpdateFactory.zoomTo( mDefaultZoom ) );
                            } else if(mUseSmartZoom.equals("1")) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                            } else {
                                // With smart zoom off, the camera centres on the searched point
                                // rather than on the results.
                                LatLng user = new LatLng(mLatitudePos, mLongitudePos);
                                mMap.moveCamera(CameraUpdateFactory.newLatLng(user));
                                mMap.moveCamera( CameraUpdateFactory.zoomTo( mDefaultZoom ) );
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are only logged; the user sees nothing.
                if(MapFragment.this.getContext() != null) {
                    Log.d("APP", "Failure = " + response);
                }
            }
        });
    }

    /**
     * Only the hue is kept, because default markers take a hue, so saturation and brightness are
     * dropped. Color.parseColor throws on a string it cannot parse.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Relies on the host activity having a view with id content_edit to anchor the snackbar.
     */
    public void showMessage(String resMessage) {
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.content_edit), resMessage, Snackbar.LENGTH_LONG);
        snackbar.setAction("X", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Joins all messages into one comma-separated snackbar line.
     */
    public void showMessages(String[] errorList) {
        showMessage(TextUtils.join(", ", errorList));
    }
}
