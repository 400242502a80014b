// Stand-in for Google Maps' SupportMapFragment (a renderer, not rebuilt): its view is a plain frame that shows the markers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private LinearLayout view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /** Hands a map drawn into this fragment's view to the callback, on the main thread, as the real one does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = new GoogleMap(view);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
