package com.selnorix.dpokeke.modules.payments.models.system;

import java.util.Map;

/**
 * Callback for iSystem.getSettings; it receives only the "settings_data" map for one payment
 * system, or the reply that lacks it.
 */
interface SettingsHandler {
    public void onSuccess(Map<String, Object> settings);

    public void onFailure(Map<String, Object> response);
}
