// Stand-in for Google Maps' GoogleMap (a renderer, not rebuilt): it keeps its markers as plain views in the map's view.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup view;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /** Adds the marker's view to the map; a click on it goes to the marker click listener. */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(view.getContext(), options);
        marker.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(marker.view);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Keeps the last camera move; a plain view has nothing to pan or zoom. */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }
}
