// Stand-in for Google Play services' App Indexing (no served version), a search service that is not rebuilt: it logs the actions it is given.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final String API = "AppIndex.API";

    public static class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action + " on " + client);
        }

        public static void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action + " on " + client);
        }
    }
}
