// A stand-in server replacement for the app's site API, used by tests and the start command: countries, regions, cities.
package com.selnorix.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * countries/get_countries, get_regions (country_code) and get_cities (region_id) from the "countries" entries of
 * seed.json: each country with its regions, each region with its cities.
 */
public final class CountriesEndpoints {

    public static class Country {
        public String code;
        public String name;
        public List<Region> regions = new ArrayList<>();
    }

    public static class Region {
        public int id;
        public String code;
        public String name;
        public List<City> cities = new ArrayList<>();
    }

    public static class City {
        public int id;
        public String name;
        public double latitude;
        public double longitude;
    }

    private CountriesEndpoints() {
    }

    static void register() {
        ApiServer.on("countries/get_countries", req -> {
            List<Object> items = new ArrayList<>();
            int id = 0;
            for (Country country : countries(req.state)) {
                items.add(item(++id, country.code, country.name));
            }
            return Reply.data(Collections.singletonMap("countries", list(items)));
        });
        ApiServer.on("countries/get_regions", req -> {
            List<Object> items = new ArrayList<>();
            Country country = country(req.state, req.str("country_code"));
            for (Region region : country == null ? Collections.<Region>emptyList() : country.regions) {
                items.add(item(region.id, region.code, region.name));
            }
            return Reply.data(Collections.singletonMap("regions", list(items)));
        });
        ApiServer.on("countries/get_cities", req -> {
            List<Object> items = new ArrayList<>();
            for (Country country : countries(req.state)) {
                for (Region region : country.regions) {
                    if (region.id != req.num("region_id")) {
                        continue;
                    }
                    for (City city : region.cities) {
                        Map<String, Object> item = item(city.id, String.valueOf(city.id), city.name);
                        item.put("country_code", country.code);
                        item.put("region_code", region.code);
                        item.put("id_region", region.id);
                        item.put("latitude", city.latitude);
                        item.put("longitude", city.longitude);
                        item.put("priority", 0);
                        item.put("sorted", items.size());
                        items.add(item);
                    }
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", items.size());
            data.put("cities", Collections.singletonMap("items", items));
            return Reply.data(data);
        });
    }

    /**
     * Where a user lives, as the site shows it: "city, region, country", leaving out what is not set and a region
     * named as its city ("Berlin, Germany").
     */
    static String location(State state, String countryCode, int regionId, int cityId) {
        List<String> names = new ArrayList<>();
        Country country = country(state, countryCode);
        for (Region region : country == null ? Collections.<Region>emptyList() : country.regions) {
            for (City city : region.cities) {
                if (region.id == regionId && city.id == cityId) {
                    names.add(city.name);
                }
            }
            if (region.id == regionId && !names.contains(region.name)) {
                names.add(region.name);
            }
        }
        if (country != null) {
            names.add(country.name);
        }
        return String.join(", ", names);
    }

    private static Country country(State state, String code) {
        for (Country country : countries(state)) {
            if (country.code.equals(code)) {
                return country;
            }
        }
        return null;
    }

    private static List<Country> countries(State state) {
        Country[] countries = state.seed("countries", Country[].class);
        return countries == null ? Collections.<Country>emptyList() : Arrays.asList(countries);
    }

    private static Map<String, Object> item(int id, String code, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("code", code);
        item.put("name", name);
        return item;
    }

    private static Map<String, Object> list(List<Object> items) {
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("count", items.size());
        list.put("items", items);
        return list;
    }
}
