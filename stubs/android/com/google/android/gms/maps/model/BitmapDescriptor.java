// Stand-in for Google Maps' BitmapDescriptor (a renderer, not rebuilt): a default marker's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
