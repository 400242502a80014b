// Stand-in for Stripe's old Android API (no served version has it), a billing service that answers unpaid: the refusal of a publishable key.
package com.stripe.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
