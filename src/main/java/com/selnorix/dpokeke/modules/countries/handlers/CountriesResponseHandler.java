/*
 * No-op callbacks that callers override as needed; CountriesApiClient chooses the onSuccess
 * overload by array type, and onFailure receives server texts or the generic error.
 */
package com.selnorix.dpokeke.modules.countries.handlers;

import com.selnorix.dpokeke.modules.countries.models.City;
import com.selnorix.dpokeke.modules.countries.models.Country;
import com.selnorix.dpokeke.modules.countries.models.Region;

public class CountriesResponseHandler {
    public void onSuccess() {}
    public void onSuccess(int count, Country[] countries) {}
    public void onSuccess(int count, Region[] regions) {}
    public void onSuccess(int count, City[] cities) {}
    public void onFailure(String[] errors) {}
}
