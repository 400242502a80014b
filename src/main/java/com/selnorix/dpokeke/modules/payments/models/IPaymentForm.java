package com.selnorix.dpokeke.modules.payments.models;

/**
 * The card details that PaymentActivity.saveCreditCard reads.
 */
public interface IPaymentForm {

    String getCardNumber();

    Integer getExpMonth();

    Integer getExpYear();

    String getCvc();
}
