package com.selnorix.dpokeke.modules.users.models;

import com.selnorix.application.models.Settings;
import com.selnorix.application.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user, read from the userData that mobile/init stores in Settings, with the
 * account balance. Observers are told when the balance changes.
 */
public class AuthUser extends User {
    private static AuthUser instance = null;
    private Double account = 0D;

    public static synchronized AuthUser getInstance() {
        if (AuthUser.instance == null) {
            AuthUser.instance = new AuthUser();
            AuthUser.instance.load();
        }

        return AuthUser.instance;
    }

    /**
     * Reads the stored userData again; without a logged-in user the fields are emptied.
     */
    public AuthUser load() {
        Map<String, Object> userData = Settings.getInstance().getUserData();
        if (userData == null) {
            userData = new HashMap<>();
        }
        account = Utils.toDouble(userData.get("account"));
        load(userData);

        return this;
    }

    public void clear() {
        getIcon().clearImages();
        account = 0D;
        load(new HashMap<String, Object>());
    }

    public Double getAccount() {
        return account;
    }

    public void setAccount(Double account) {
        this.account = account;

        setChanged();
        notifyObservers();
    }

    /**
     * Takes a price paid from the account off the balance, in the stored userData too, as the account
     * polling does, so that load() keeps it.
     */
    public void writeOff(Double price) {
        setAccount(account - price);
        Map<String, Object> userData = Settings.getInstance().getUserData();
        if (userData != null && userData.containsKey("account")) {
            userData.put("account", account);
            Settings.getInstance().saveUserData(userData);
        }
    }
}
