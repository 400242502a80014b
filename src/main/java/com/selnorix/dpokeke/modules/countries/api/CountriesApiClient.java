/*
 * Requests the country list, the regions of one country and the cities of one region through the
 * shared ApiClient singleton, and turns each JSON reply into model arrays for a
 * CountriesResponseHandler. Each method builds RequestParams, posts to a fixed path and supplies
 * an anonymous ApiResponseHandler. That handler's onSuccess first passes on any server error
 * texts. Otherwise it walks data, then the list map, then items, loads each map item into a model
 * and reports the count with the array. A missing or mistyped level, or a call to onFailure, ends
 * in handler.onFailure with Base.getApiError().
 */
package com.selnorix.dpokeke.modules.countries.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.modules.countries.handlers.CountriesResponseHandler;
import com.selnorix.dpokeke.modules.countries.models.City;
import com.selnorix.dpokeke.modules.countries.models.Country;
import com.selnorix.dpokeke.modules.countries.models.Region;

import java.util.ArrayList;
import java.util.Map;

public class CountriesApiClient {
    /**
     * Created lazily by getInstance and shared by all callers; the client holds no other state.
     */
    private static CountriesApiClient instance;
    /**
     * Endpoint paths handed to ApiClient.post; the reply shape each one expects is checked in its
     * matching method below.
     */
    private static final String getCountriesMethod = "countries/get_countries";
    private static final String getRegionsMethod = "countries/get_regions";
    private static final String getCitiesMethod = "countries/get_cities";

    // Instantiate
    public static synchronized CountriesApiClient getInstance() {
        // The method is synchronized, so two threads making the first call at once cannot create
        // two instances.
        if (instance == null)
            instance = new CountriesApiClient();
        return instance;
    }

    /**
     * Posts with no parameters and expects raw.data.countries to be a map with a non-null count
     * and an items list; for example, {count: 250, items: [...]} leads to onSuccess(250,
     * countries).
     */
    public void getCountries (
        final CountriesResponseHandler handler
    ) {
        final RequestParams params = new RequestParams();
        ApiClient.getInstance().post(
            getCountriesMethod,
            params, new ApiResponseHandler() {
                public void onSuccess(Map<String, Object> raw, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                    // Server-reported errors take precedence over any data: their texts are
                    // forwarded unchanged, and super.onSuccess is not called on this branch.
                    if (!errors.isEmpty()) {
                        ArrayList<String> errorStrs = new ArrayList<>();
                        for (ApiMessage error : errors) {
                            errorStrs.add(error.getText());
                        }
                        handler.onFailure(errorStrs.toArray(new String[errorStrs.size()]));

                        errorStrs.clear();
                    } else {
                        // Each nesting level is checked for presence and type before its cast, so
                        // an unexpected shape yields the generic API error instead of a
                        // ClassCastException.
                        if (!raw.containsKey("data") || !(raw.get("data") instanceof LinkedTreeMap<?, ?>)) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>)raw.get("data");

                            if (!data.containsKey("countries") || !(data.get("countries") instanceof LinkedTreeMap<?, ?>)) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                LinkedTreeMap<String, Object> countries = (LinkedTreeMap<String, Object>)data.get("countries");

                                if (!countries.containsKey("count") || countries.get("count") == null || !countries.containsKey("items") || !(countries.get("items") instanceof ArrayList<?>)) {
                                    handler.onFailure(Base.getApiError());
                                } else {
                                    ArrayList<Country> countriesData = new ArrayList<>();
                                    // total is the server's count, not the number of models built;
                                    // items that are not maps are skipped, so a count of 3 with
                                    // one null item reports 3 alongside two countries.
                                    int total = Utils.toInt(countries.get("count"));

                                    ArrayList<Object> items = (ArrayList<Object>)countries.get("items");

                                    for (Object item : items) {
                                        if (item instanceof LinkedTreeMap<?, ?>) {
                                            countriesData.add(new Country().load((LinkedTreeMap<String, Object>)item));
                                        }
                                    }

                                    // These lists and maps are the same objects held inside raw,
                                    // so emptying them means super.onSuccess later receives raw
                                    // with its data map cleared. toArray has already copied the
                                    // models into a new array, so what the handler received is
                                    // unaffected.
                                    items.clear();

                                    handler.onSuccess(total, countriesData.toArray(new Country[countriesData.size()]));

                                    countriesData.clear();
                                }

                                countries.clear();
                            }

                            data.clear();
                        }

                        // Reached after every outcome of the no-error branch, including the
                        // generic-failure paths above.
                        super.onSuccess(raw, errors, infos);
                    }
                }

                // On failure the handler gets only the generic error, never the server's messages,
                // and the base handler runs afterwards.
                public void onFailure(Map<String, Object> raw, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                    handler.onFailure(Base.getApiError());
                    super.onFailure(raw, errors, infos);
                }
            }
        );
    }

    /**
     * Sends the code as country_code and expects raw.data.regions with count and items; otherwise
     * it handles the reply the same way as getCountries.
     */
    public void getRegions (
        String countryCode,
        final CountriesResponseHandler handler
    ) {
        final RequestParams params = new RequestParams();
        params.put("country_code", countryCode);

        ApiClient.getInstance().post(getRegionsMethod, params, new ApiResponseHandler() {
            public void onSuccess(Map<String, Object> raw, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorStrs = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorStrs.add(error.getText());
                    }
                    handler.onFailure(errorStrs.toArray(new String[errorStrs.size()]));

                    errorStrs.clear();
                } else {
                    if (!raw.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else if (raw.containsKey("data") && raw.get("data") instanceof LinkedTreeMap<?, ?>) {
                        LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>)raw.get("data");

                        if (!data.containsKey("regions") || !(data.get("regions") instanceof LinkedTreeMap<?, ?>)) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            LinkedTreeMap<String, Object> regions = (LinkedTreeMap<String, Object>)data.get("regions");

                            if (!regions.containsKey("count") || regions.get("count") == null || !regions.containsKey("items") || !(regions.get("items") instanceof ArrayList<?>)) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                ArrayList<Object> items = (ArrayList<Object>)regions.get("items");
                                ArrayList<Region> regionsData = new ArrayList<Region>();

                                for (Object item : items) {
                                    if (item instanceof LinkedTreeMap<?, ?>) {
                                        regionsData.add(new Region().load((LinkedTreeMap<String, Object>)item));
                                    }
                                }

                                items.clear();

                                // Read after the items list is cleared but before the regions map
                                // is cleared, so count is still available here.
                                int total = Utils.toInt(regions.get("count"));

                                handler.onSuccess(total, regionsData.toArray(new Region[regionsData.size()]));

                                regionsData.clear();
                            }

                            regions.clear();
                        }

                        data.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }

                    super.onSuccess(raw, errors, infos);
                }
            }

            public void onFailure(Map<String, Object> raw, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(raw, errors, infos);
            }
        });
    }

    /**
     * Sends region_id. Unlike the other two methods, it reads count from the data map beside
     * cities rather than from inside it; cities itself must still hold the items list.
     */
    public void getCities (
        int regionId,
        final CountriesResponseHandler handler
    ) {
        final RequestParams params = new RequestParams();
        params.put("region_id", regionId);

        ApiClient.getInstance().post(
            getCitiesMethod,
            params, new ApiResponseHandler() {
                public void onSuccess(Map<String, Object> raw, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                    if (!errors.isEmpty()) {
                        ArrayList<String> errorStrs = new ArrayList<>();
                        for (ApiMessage error : errors) {
                            errorStrs.add(error.getText());
                        }
                        handler.onFailure(errorStrs.toArray(new String[errorStrs.size()]));

                        errorStrs.clear();
                    } else {
                        if (!raw.containsKey("data") || !(raw.get("data") instanceof LinkedTreeMap<?, ?>)) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>)raw.get("data");

                            // count is required at data level here, so a reply that carries count
                            // only inside cities fails.
                            if (!data.containsKey("cities") || !(data.get("cities") instanceof LinkedTreeMap<?, ?>) || !data.containsKey("count") || data.get("count") == null) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                LinkedTreeMap<String, Object> citiesRaw = (LinkedTreeMap<String, Object>)data.get("cities");

                                ArrayList<City> cities = new ArrayList<City>();

                                if (!citiesRaw.containsKey("items") || !(citiesRaw.get("items") instanceof ArrayList<?>)) {
                                    handler.onFailure(Base.getApiError());
                                } else {
                                    ArrayList<Object> items = (ArrayList<Object>)citiesRaw.get("items");

                                    for (Object item : items) {
                                        if (item instanceof LinkedTreeMap<?, ?>) {
                                            cities.add(new City().load((LinkedTreeMap<String, Object>)item));
                                        }
                                    }

                                    items.clear();

                                    int total = Utils.toInt(data.get("count"));

                                    handler.onSuccess(total, cities.toArray(new City[cities.size()]));

                                    cities.clear();
                                }

                                citiesRaw.clear();
                            }

                            data.clear();
                        }

                        super.onSuccess(raw, errors, infos);
                    }
                }

                public void onFailure(Map<String, Object> raw, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infos) {
                    handler.onFailure(Base.getApiError());
                    super.onFailure(raw, errors, infos);
                }
            }
        );
    }
}
