package com.selnorix.dpokeke.modules.payments.models;

/**
 * A card as a payment system takes it: the month and year are text, turned into numbers by the system.
 */
public class Card {

    public String number;
    public String expMonth;
    public String expYear;
    public String cvc;
}
