package com.selnorix.dpokeke.modules.payments.handlers;

import com.selnorix.dpokeke.modules.payments.models.system.iSystem;

import java.util.Map;

/**
 * Told by a payment system whether the card could be turned into the data sent to the server.
 */
public interface PaymentsHandler {

    void onInitFailure(iSystem system, int errorCode);

    void onInitSuccess(iSystem system, Map<String, Object> data);
}
