// Stand-in for Stripe's old Android API (no served version has it), a billing service that answers unpaid: a card and its checks.
package com.stripe.android.model;

import java.util.Calendar;

/** Checks the card details locally: the number by its length and check digit, the expiry against today, the CVC by its length. */
public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String currency;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear != null && expYear < 100 ? expYear + 2000 : expYear;
        this.cvc = cvc == null ? "" : cvc.trim();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    /** 12 to 19 digits whose Luhn sum is a multiple of 10. */
    public boolean validateNumber() {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpYear() {
        return expYear != null && expYear >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Valid through the last day of its month. */
    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return expYear > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        return cvc.matches("\\d{3,4}");
    }
}
