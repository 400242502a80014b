/*
 * Converts the app's card model into a Stripe SDK card, checks it locally, reads this payment
 * system's settings from the backend, and asks the Stripe SDK for a card token. pay runs these
 * steps in order: parse the expiry, call validateCard, call getSettings (inherited, keyed by
 * getGUID), then call createToken. A token reaches handler.onInitSuccess only if every step
 * succeeds. A bad expiry, a failed check or a failed settings request goes to
 * handler.onInitFailure with a Payments error code. A missing "publish_word", a token error or an
 * authentication exception only shows a toast, and the handler gets no callback.
 */
package com.selnorix.dpokeke.modules.payments.models.system;

import android.content.Context;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Notifications;
import com.selnorix.dpokeke.modules.payments.handlers.PaymentsHandler;
import com.selnorix.dpokeke.modules.payments.models.Payments;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.HashMap;
import java.util.Map;

public class Stripe extends iSystem {
    
    private Card card;
    /**
     * getSettings sends this value through getGUID to select the payment system's settings on the
     * server.
     */
    public static String GUID = "stripe";
    
    public String getGUID() {
        return this.GUID;
    }
    
    // Валидация карты
    public int validateCard(Card card){
        // The checks form an else-if chain, so only the first failing check is shown and reported.
        // The result is 0 when every check passes, and otherwise equals exactly one Payments error
        // code.
        int error = 0;
        
        if(!card.validateNumber()){
            Notifications.show(Payments.ERROR_CARD_NUMBER, Payments.error);
            error += Payments.ERROR_CARD_NUMBER;
        }else if(!card.validateCVC()){
            Notifications.show(Payments.ERROR_CVC, Payments.error);
            error += Payments.ERROR_CVC;
        }else if(!card.validateExpMonth()){
            Notifications.show(Payments.ERROR_MONTH, Payments.error);
            error += Payments.ERROR_MONTH;
        }else if(!card.validateExpYear()){
            Notifications.show(Payments.ERROR_YEAR, Payments.error);
            error += Payments.ERROR_YEAR;
        }else if(!card.validateExpiryDate()){
            Notifications.show(Payments.ERROR_EXPIRY_DATE, Payments.error);
            error += Payments.ERROR_EXPIRY_DATE;
        }else if(!card.validateCard()){
            Notifications.show(Payments.ERROR_CARD, Payments.error);
            error += Payments.ERROR_CARD;
        }
        
        return error;
    }
    
    // Платеж
    public void pay(final com.selnorix.dpokeke.modules.payments.models.Card abstractCard, final float amount, final Context context, final PaymentsHandler handler){
        // A month or year that is not a decimal integer is refused as an invalid expiry date.
        final Card card;
        try {
            card = new Card(abstractCard.number, Integer.valueOf(abstractCard.expMonth), Integer.valueOf(abstractCard.expYear), abstractCard.cvc);
        } catch (NumberFormatException e) {
            Notifications.show(Payments.ERROR_EXPIRY_DATE, Payments.error);
            handler.onInitFailure(this, Payments.ERROR_EXPIRY_DATE);
            return;
        }
        // Validation runs before any network request, so a card that fails it never triggers the
        // settings fetch.
        int err = validateCard(card);
        if(err != 0){
            handler.onInitFailure(this, err);
        } else {
            // The settings reply arrives later through the callback, and the locally built final
            // card is the one tokenised there.
            getSettings(new SettingsHandler() {
                @Override
                public void onSuccess(Map<String, Object> settings) {
                    // Without a publishable key the user sees an error with the ERROR_PUBLISH_WORD
                    // code, but the PaymentsHandler receives neither success nor failure.
                    if (!settings.containsKey("publish_word")) {
                        Notifications.getInstance().toast(
                                LanguagePages.getInstance().get("payments_error") + " #" + Payments.ERROR_PUBLISH_WORD);
                    } else {
                        String key = (String)settings.get("publish_word");
                        com.stripe.android.Stripe stripe;
                        // The SDK constructor sits inside the try because it declares
                        // AuthenticationException.
                        try {
                            // Создаем токен для карты
                            stripe = new com.stripe.android.Stripe(key);
                            stripe.createToken(card, new TokenCallback() {
                                @Override
                                public void onSuccess(Token token) {
                                    // Данные для отправки на сервер
                                    Map<String, Object> data = new HashMap<>();
                                    // Only the token id is passed on, under the key "token".
                                    data.put("token", token.getId());

                                    // Отправляем токен на сервер для списания денег
                                    handler.onInitSuccess(Stripe.this, data);
                                }

                                // A tokenisation error is shown as a toast only, and the handler
                                // is not notified.
                                @Override
                                public void onError(Exception error) {
                                    // Отображаем ошибку
                                    Notifications.getInstance().toast(error.getLocalizedMessage());
                                }
                            });
                        } catch (AuthenticationException e) {
                            // Show error message
                            Notifications.getInstance().toast(e.getLocalizedMessage());
                            // Besides the toast, the authentication failure is crash-reported at
                            // level 1.
                            Base.crashReport(e, 1);
                        }
                    }
                }

                @Override
                public void onFailure(Map<String, Object> response) {
                    // A failed settings request is reported with the same code the missing-key
                    // toast shows.
                    handler.onInitFailure(Stripe.this, Payments.ERROR_PUBLISH_WORD);
                }
            });
        }
    }
}
