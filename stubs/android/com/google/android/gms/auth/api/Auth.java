// Stand-in for Google Play services' Auth (Google Sign-In), a sign-in service that is not rebuilt: it answers "not signed in".
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static class GoogleSignInApi {
        /** An intent that no activity answers: there is no sign-in screen to show. */
        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null);
        }

        public static void signOut(GoogleApiClient client) {
        }
    }
}
