/*
 * Holds one region of a country; CountriesApiClient builds each one with new Region().load(item)
 * and passes the resulting array to the handler.
 */
package com.selnorix.dpokeke.modules.countries.models;

import com.selnorix.application.util.Utils;

import java.util.Map;

public class Region {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private int priority;
    private int sorted;

    public int getId() {
        return id;
    }

    public Region setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Region setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public Region setName(String name) {
        this.name = name;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Region setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public Region setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSorted() {
        return sorted;
    }

    public Region setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Applies every key that is present, whatever the type of its value, whereas City checks
     * types. id is truncated from its double parse, so 5.0 and 5.7 both give 5. Text fields take
     * String.valueOf of the value, and priority and sorted go through Utils.toInt. Absent keys
     * leave their field unchanged.
     */
    public Region load (Map<String, Object> data) {
        if (data.containsKey("id")) {
            setId((int)Double.parseDouble(String.valueOf(data.get("id"))));
        }

        if (data.containsKey("code")) {
            setCode(String.valueOf(data.get("code")));
        }

        if (data.containsKey("name")) {
            setName(String.valueOf(data.get("name")));
        }

        if (data.containsKey("country_code")) {
            setCountryCode(String.valueOf(data.get("country_code")));
        }

        if (data.containsKey("priority")) {
            setPriority(Utils.toInt(data.get("priority")));
        }

        if (data.containsKey("sorted")) {
            setSorted(Utils.toInt(data.get("sorted")));
        }

        return this;
    }
}
