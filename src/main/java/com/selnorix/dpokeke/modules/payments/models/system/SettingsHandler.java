package com.selnorix.dpokeke.modules.payments.models.system;

import java.util.Map;

/**
 * Callback for iSystem.getSettings; it receives only the "settings_data" map for one payment
 * system.
 */
interface SettingsHandler {
    public void onSuccess(Map<String, Object> settings);
}
