package com.selnorix.dpokeke.modules.payments.models;

/**
 * Error codes of the payment systems, one bit each, and the language key of the text shown before
 * a code ("Payment error #1").
 */
public class Payments {

    public static String error = "payments_error";

    public static int ERROR_CARD_NUMBER = 1;
    public static int ERROR_CVC = 2;
    public static int ERROR_MONTH = 4;
    public static int ERROR_YEAR = 8;
    public static int ERROR_EXPIRY_DATE = 16;
    public static int ERROR_CARD = 32;
    public static int ERROR_PUBLISH_WORD = 64;
}
