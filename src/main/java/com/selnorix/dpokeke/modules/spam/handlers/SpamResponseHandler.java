/*
 * Callback base class whose methods are empty defaults, so callers override only the success or
 * failure variants they need, for reasons or for messages.
 */
package com.selnorix.dpokeke.modules.spam.handlers;

import com.selnorix.dpokeke.modules.spam.models.Reason;

public class SpamResponseHandler {

    public void onSuccess() {
    }

    public void onSuccess(final Reason[] reasons) {}

    public void onFailure(final String[] notifications) {
    }

    public void onSuccess(final String[] notifications) {
    }
}
