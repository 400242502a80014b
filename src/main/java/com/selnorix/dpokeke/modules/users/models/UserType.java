package com.selnorix.dpokeke.modules.users.models;

import com.selnorix.application.models.UserTypes;

/**
 * A kind of user (e.g. man, woman): its code and its name in the current language, looked up in
 * the site's UserTypes. An unset type has an empty code.
 */
public class UserType {
    private String code;

    public UserType(String code) {
        this.code = code == null ? "" : code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type's name, or the code itself when the site has no such type.
     */
    public String getName() {
        String name = UserTypes.getInstance().get().get(code);
        return name == null ? code : name;
    }
}
