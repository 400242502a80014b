/*
 * Holds one country's id, code and name; load fills it from a parsed JSON item without checking
 * value types.
 */
package com.selnorix.dpokeke.modules.countries.models;

import java.util.Map;

public class Country {
    private int id;
    private String code;
    private String name;

    public int getId() {
        return id;
    }

    public Country setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Country setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public Country setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * id is read through its text form: a Gson number 36.0 becomes "36.0", parses to 36.0 and
     * truncates to 36. code and name take the string form of whatever value is present.
     */
    public Country load (Map<String, Object> data) {
        if (data.containsKey("id")) {
            setId((int)Double.parseDouble(String.valueOf(data.get("id"))));
        }

        if (data.containsKey("code")) {
            setCode(String.valueOf(data.get("code")));
        }

        if (data.containsKey("name")) {
            setName(String.valueOf(data.get("name")));
        }

        return this;
    }
}
