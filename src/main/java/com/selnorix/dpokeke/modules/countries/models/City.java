/*
 * Holds one city from the cities reply, with setters that return the object so calls can be
 * chained. CountriesApiClient fills each one by calling load on a parsed JSON item map.
 */
package com.selnorix.dpokeke.modules.countries.models;

import com.selnorix.application.util.Utils;

import java.util.Map;

public class City {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private String regionCode;
    private int regionId;
    /**
     * Set through Utils.toFloat and stored in single precision, as is longitude.
     */
    private float latitude;
    private float longitude;
    private int priority;
    private int sorted;

    public int getId() {
        return id;
    }

    public City setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return code;
    }

    public City setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public City setName(String name) {
        this.name = name;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public City setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public City setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    public int getRegionId() {
        return regionId;
    }

    public City setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    public float getLatitude() {
        return latitude;
    }

    public City setLatitude(float latitude) {
        this.latitude = latitude;
        return this;
    }

    public float getLongitude() {
        return longitude;
    }

    public City setLongitude(float longitude) {
        this.longitude = longitude;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public City setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSorted() {
        return sorted;
    }

    public City setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Applies only keys that are present with a usable value. Numeric fields need a non-null
     * value, and text fields need an actual String, so a numeric code or name is ignored rather
     * than converted. Fields that are not applied keep their current value, 0 or null on a fresh
     * object, so load can overlay partial data. Returns this, so new City().load(map) yields the
     * filled object.
     */
    public City load(Map<String, Object> data) {
        if (data.containsKey("id") && data.get("id") != null) {
            setId(Utils.toInt(data.get("id")));
        }

        if (data.containsKey("code") && data.get("code") instanceof String) {
            setCode(String.valueOf(data.get("code")));
        }

        if (data.containsKey("name") && data.get("name") instanceof String) {
            setName(String.valueOf(data.get("name")));
        }


        if (data.containsKey("country_code") && data.get("country_code") instanceof String) {
            setCountryCode(String.valueOf(data.get("country_code")));
        }

        if (data.containsKey("region_code") && data.get("region_code") instanceof String) {
            setRegionCode(String.valueOf(data.get("region_code")));
        }

        // The region number comes from the key id_region; no other key sets regionId.
        if (data.containsKey("id_region") && data.get("id_region") != null) {
            setRegionId(Utils.toInt(data.get("id_region")));
        }

        if (data.containsKey("latitude") && data.get("latitude") != null) {
            setLatitude(Utils.toFloat(data.get("latitude")));
        }

        if (data.containsKey("longitude") && data.get("longitude") != null) {
            setLongitude(Utils.toFloat(data.get("longitude")));
        }

        if (data.containsKey("priority") && data.get("priority") != null) {
            setPriority(Utils.toInt(data.get("priority")));
        }

        if (data.containsKey("sorted") && data.get("sorted") != null) {
            setSorted(Utils.toInt(data.get("sorted")));
        }

        return this;
    }
}
