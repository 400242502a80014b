package com.selnorix.dpokeke.modules.spam.models;

/**
 * A reason a report can give: its id and the name shown in the list.
 */
public class Reason {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * key is the id as text, value the name. A key that is not a whole number throws
     * NumberFormatException.
     */
    public Reason load(String key, String value) {
        id = Integer.parseInt(key);
        name = value;
        return this;
    }
}
