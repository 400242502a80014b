/*
 * Builds a map from user type names to labels out of the stored properties' userTypes.option
 * entry, converting each value with String.valueOf, and returns an empty map when there are no
 * properties. Settings calls update after properties change.
 */
package com.selnorix.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class UserTypes extends Observable {
    private static UserTypes instance = null;

    public static synchronized UserTypes getInstance() {
        if (UserTypes.instance == null) {
            UserTypes.instance = new UserTypes();
        }

        return UserTypes.instance;
    }

    public Map<String, String> get() {
        Map<String, String> userTypes = new HashMap<>();

        Map<String, Object> properties = Settings.getInstance().getProperties();

        if (properties != null) {
            // Assumes userTypes and its option entry are both maps whenever properties exist.
            Map<String, Object> userTypesData = ((Map<String, Object>) ((Map<String, Object>) properties.get("userTypes")).get("option"));

            for (Map.Entry<String, Object> entry : userTypesData.entrySet()) {
                userTypes.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        return userTypes;
    }

    public void update() {
        setChanged();
        notifyObservers();
    }

}
