// Stand-in for Stripe's old Android API (no served version has it), a billing service that answers unpaid: every card token is refused.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.exception.AuthenticationException;

/** Stripe cannot be reached from here, so no card is ever turned into a token; the refusal comes back on the main thread. */
public class Stripe {
    static final String REFUSED = "Your card was declined: card payments are not available";
    private String key;

    public Stripe() {
    }

    public Stripe(String key) throws AuthenticationException {
        if (key == null || key.isEmpty()) {
            throw new AuthenticationException("Invalid publishable key");
        }
        this.key = key;
    }

    public void createToken(Card card, TokenCallback callback) {
        createToken(card, key, callback);
    }

    public void createToken(Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception(REFUSED));
            }
        });
    }
}
