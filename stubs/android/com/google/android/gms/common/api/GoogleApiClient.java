// Stand-in for Google Play services' GoogleApiClient, which is not served for this code: it keeps the APIs it is built with and a connected flag.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<String> apis;
    private boolean connected = false;

    private GoogleApiClient(List<String> apis) {
        this.apis = apis;
    }

    /**
     * Connects at once, unlike Play services, where connecting is asynchronous.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return "GoogleApiClient" + apis + (connected ? " connected" : "");
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<String> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(String api) {
            apis.add(api);
            return this;
        }

        public Builder addApi(String api, GoogleSignInOptions options) {
            return addApi(api);
        }

        /**
         * Ignores both arguments, whereas Play services connects and disconnects the client with
         * the activity's lifecycle.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
