/*
 * Lets a logged-in user add money by card through Stripe. onCreate checks the login, binds the
 * amount field and currency spinner, and loads currencies from the payments API; setCurrencies
 * keeps lowercase codes in mCurrencies at the same index as the spinner entries. saveCreditCard
 * takes a form with card fields, validates amount and card, creates a Stripe token, and sends it
 * with the amount and uppercase currency to the payments API. On success Base is re-initialised
 * before messages are shown and history goes back; a progress dialog spans token creation and the
 * payment call.
 */
package com.selnorix.dpokeke.modules.payments;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.dialog.ProgressDialogFragment;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.History;
import com.selnorix.dpokeke.modules.payments.api.PaymentsApiClient;
import com.selnorix.dpokeke.modules.payments.handlers.PaymentsResponseHandler;
import com.selnorix.dpokeke.modules.payments.models.Currency;
import com.selnorix.dpokeke.modules.payments.models.IPaymentForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentActivity extends BaseActivity {

    /**
     * Read once when the class loads, through the Base instance.
     */
    public static final String PUBLISHABLE_KEY = Base.getInstance().getString(R.string.stipe_publishable_key);

    private final boolean backNavigationEnabled = true;

    private ProgressDialogFragment progressFragment;

    private EditText mAmountView;
    private Spinner mCurrencyView;

    /**
     * Lowercase currency codes in spinner order; empty until currencies load, and saveCreditCard
     * refuses to pay while it is empty.
     */
    private String[] mCurrencies = new String[]{};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a login the method returns before views are bound, so currencies are never
        // loaded.
        if (!checkUserLogin(true)) {
            return;
        }

        mAmountView = (EditText) findViewById(R.id.amount);
        mCurrencyView = (Spinner) findViewById(R.id.currency);

        progressFragment = ProgressDialogFragment.newInstance(R.string.progressMessage);

        // populate data
        this.populateData();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_add_money;
    }

    @Override
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }

    private void populateData() {
        // call api to get currencies
        PaymentsApiClient.getInstance().getCurrencies(new PaymentsResponseHandler() {
            @Override
            public void onSuccess(Currency[] currencies) {
                if (PaymentActivity.this != null) {
                    setCurrencies(currencies);
                }
            }

            @Override
            public void onFailure(String[] messages) {
                if (PaymentActivity.this != null) {
                    showMessages(messages);
                }
            }
        });
    }

    private void setCurrencies(Currency[] currencies) {
        ArrayList<String> lowerCurrencies = new ArrayList<>();
        ArrayList<String> upperCurrencies = new ArrayList<>();

        // A GUID "USD" shows as "USD" in the spinner while mCurrencies holds "usd" at the same
        // index.
        for (Currency currency : currencies) {
            lowerCurrencies.add(currency.getGUID().toLowerCase());
            upperCurrencies.add(currency.getGUID());
        }

        mCurrencies = lowerCurrencies.toArray(new String[] { });

        // toArray already copied the codes, so clearing the list leaves mCurrencies intact.
        lowerCurrencies.clear();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, upperCurrencies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyView.setAdapter(adapter);
    }

    /*
     * Create a Stripe token for the card and send the payment to the api
     */
    public void saveCreditCard(IPaymentForm form) {

        // Get values
        final String mAmount = mAmountView.getText().toString();

        if (mCurrencies.length == 0 || mAmount.isEmpty()) {

            showMessage(getString(R.string.error_field_empty));

            return;
        }

        final float amount;
        try {
            // Non-numeric input such as "12,5" throws and gets the same empty-field message.
            amount = Float.parseFloat(mAmount);
        } catch (NumberFormatException e) {
            showMessage(getString(R.string.error_field_empty));
            return;
        }
        // Valid because the spinner entries and mCurrencies were built in the same order.
        final String currency = mCurrencies[mCurrencyView.getSelectedItemPosition()];

        Card card = new Card(
                form.getCardNumber(),
                form.getExpMonth(),
                form.getExpYear(),
                form.getCvc()
        );
        card.setCurrency(currency);

        // Only a fully valid card goes to Stripe; otherwise the branches below report the first
        // failing part, checked in order number, expiry date, CVC.
        boolean validation = card.validateCard();
        if (validation) {

            // Show progress indicator
            startProgress();

            new Stripe().createToken(card, PUBLISHABLE_KEY, new TokenCallback() {
                @Override
                public void onSuccess(Token token) {
                    // send token to api
                    HashMap<String, String> data = new HashMap<>();
                    data.put("token", token.getId());
                    PaymentsApiClient.getInstance().pay("stripe",
                            "direct",
                            amount,
                            currency.toUpperCase(),
                            data,
                            new PaymentsResponseHandler() {
                                @Override
                                public void onSuccess(final String[] messages) {
                                    finishProgress();
                                    if ( PaymentActivity.this != null ) {
                                        // Base is re-initialised after a payment; both outcomes
                                        // show the payment's own messages and go back, and the
                                        // init failure messages are not shown.
                                        Base.getInstance().init(new MobileResponseHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if ( PaymentActivity.this != null ) {
                                                    showMessages(messages);
                                                    History.getInstance().back();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String[] mes) {
                                                if ( PaymentActivity.this != null ) {
                                                    showMessages(messages);
                                                    History.getInstance().back();
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(String[] messages) {
                                    finishProgress();
                                    if ( PaymentActivity.this != null ) {
                                        showMessages(messages);
                                    }
                                }
                            });
                }

                @Override
                public void onError(Exception error) {
                    // Show localized error message
                    handleError(error.getLocalizedMessage());

                    // Finish progress indicator
                    finishProgress();
                }
            });
        } else if (!card.validateNumber()) {
            handleError("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            handleError("The expiration date that you entered is invalid");
        } else if (!card.validateCVC()) {
            handleError("The CVC code that you entered is invalid");
        } else {
            handleError("The card details that you entered are invalid");
        }
    }

    private void startProgress() {
        progressFragment.show(getSupportFragmentManager(), "progress");
    }

    private void finishProgress() {
        progressFragment.dismiss();
    }

    private void handleError(String error) {
        showMessage(error);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item on this screen.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
