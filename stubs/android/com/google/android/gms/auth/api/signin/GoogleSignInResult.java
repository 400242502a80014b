// Stand-in for Google Play services' GoogleSignInResult: a result with an account is a success; the stand-in sign-in gives none.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public String getStatus() {
        return isSuccess() ? "signed in" : "not signed in";
    }
}
