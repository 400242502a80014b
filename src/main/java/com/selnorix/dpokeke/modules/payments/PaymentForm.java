/*
 * Layout view holding the card fields, read through IPaymentForm. Its pay button finds the
 * enclosing PaymentActivity and hands it this form.
 */
package com.selnorix.dpokeke.modules.payments;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnorix.dpokeke.modules.payments.models.IPaymentForm;

/**
 * The card fields of the add-money screen; its pay button hands the form to
 * PaymentActivity.saveCreditCard.
 */
public class PaymentForm extends LinearLayout implements IPaymentForm {

    /**
     * Two-argument constructor so the view can be inflated from XML.
     */
    public PaymentForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The listener is attached after inflation, because the child views are only findable
        // then.
        findViewById(R.id.pay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // getContext() can be a ContextWrapper around the activity, so wrappers are peeled
                // until the PaymentActivity is reached.
                while (!(context instanceof PaymentActivity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                ((PaymentActivity) context).saveCreditCard(PaymentForm.this);
            }
        });
    }

    @Override
    public String getCardNumber() {
        // Field text with the surrounding spaces trimmed.
        return text(R.id.card_number);
    }

    @Override
    public Integer getExpMonth() {
        // The number() parse: "07" gives 7, and an empty or non-numeric field gives null.
        return number(R.id.exp_month);
    }

    @Override
    public Integer getExpYear() {
        return number(R.id.exp_year);
    }

    @Override
    public String getCvc() {
        return text(R.id.cvc);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** The field as a number, null when it holds none. */
    private Integer number(int id) {
        try {
            // Integer.valueOf of the trimmed text; "" throws NumberFormatException, which is
            // caught below.
            return Integer.valueOf(text(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
