// Stand-in for Google Maps' Marker (a renderer, not rebuilt): a plain view in the map's view, labelled with its position.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public final class Marker {
    /** The marker as the map shows it; GoogleMap adds it to its view and sends its clicks on. */
    public final View view;
    private final LatLng position;

    public Marker(Context context, MarkerOptions options) {
        position = options.position;
        TextView label = new TextView(context);
        label.setText(String.valueOf(position));
        label.setPadding(16, 16, 16, 16);
        view = label;
    }

    /** Colours the marker with the descriptor's hue. */
    public void setIcon(BitmapDescriptor icon) {
        view.setBackgroundColor(Color.HSVToColor(new float[] {icon.hue, 0.6f, 0.9f}));
    }
}
