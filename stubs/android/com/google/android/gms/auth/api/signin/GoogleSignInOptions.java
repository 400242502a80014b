// Stand-in for Google Play services' GoogleSignInOptions: the user data a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * The default here requests nothing, unlike Play services, whose default asks for the user's
     * ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>());

    private final List<String> requested;

    private GoogleSignInOptions(List<String> requested) {
        this.requested = requested;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions" + requested;
    }

    public static class Builder {
        private final List<String> requested;

        public Builder(GoogleSignInOptions options) {
            requested = new ArrayList<>(options.requested);
        }

        public Builder requestEmail() {
            requested.add("email");
            return this;
        }

        public Builder requestProfile() {
            requested.add("profile");
            return this;
        }

        public Builder requestId() {
            requested.add("id");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requested);
        }
    }
}
