// Stand-in for Stripe's old Android API (no served version has it), a billing service that answers unpaid: a card token, never issued here.
package com.stripe.android.model;

public class Token {
    private String id;

    public String getId() {
        return id;
    }
}
