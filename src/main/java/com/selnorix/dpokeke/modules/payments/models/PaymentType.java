package com.selnorix.dpokeke.modules.payments.models;

/**
 * How a package may be paid: from the account balance or through a payment system.
 */
public enum PaymentType {
    ACCOUNT,
    PAYMENT_SYSTEM
}
