// Stand-in for Stripe's old Android API (no served version has it), a billing service that answers unpaid: the answer to a token request.
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {
    public abstract void onSuccess(Token token);

    public abstract void onError(Exception error);
}
