/*
 * Lets the user pick a country, then a region, then a city through three chained spinners,
 * starting from values passed in the fragment arguments. Countries are fetched when the view is
 * created. Choosing a country fetches its regions, and choosing a region fetches its cities; each
 * result rebuilds the next spinner down. The fields countryCode, regionId and cityId hold the
 * current choice that the getters return. They are reset further down whenever a higher level
 * changes or is cleared.
 */
package com.selnorix.dpokeke.modules.countries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.countries.api.CountriesApiClient;
import com.selnorix.dpokeke.modules.countries.handlers.CountriesResponseHandler;
import com.selnorix.dpokeke.modules.countries.models.City;
import com.selnorix.dpokeke.modules.countries.models.Country;
import com.selnorix.dpokeke.modules.countries.models.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class SelectCountryFragment extends Fragment {

    /**
     * Argument keys read in onCreateView; the region and city ids default to 0, meaning nothing is
     * chosen.
     */
    public static final String COUNTRY_CODE_KEY = "country_code";
    public static final String REGION_ID_KEY = "region_id";
    public static final String CITY_ID_KEY = "city_id";

    private Spinner spCountry, spRegion, spCity;

    /**
     * In the current choice, "" and 0 mean nothing is chosen. These values are written by the
     * spinner listeners and reset when a preselected value is missing from a fetched list.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;

    LanguagePages languagePages = LanguagePages.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_country, container, false);

        // Arguments must be set. If the country key is absent, countryCode starts as null, and
        // setCountries replaces it with "" because no code can match.
        countryCode = getArguments().getString(COUNTRY_CODE_KEY);
        regionId = getArguments().getInt(REGION_ID_KEY, 0);
        cityId = getArguments().getInt(CITY_ID_KEY, 0);

        spCountry = (Spinner) view.findViewById(R.id.spCountry);
        spRegion = (Spinner) view.findViewById(R.id.spRegion);
        spCity = (Spinner) view.findViewById(R.id.spCity);

        // The spinners must already be bound here, because the asynchronous callbacks write to
        // them.
        populateData();

        return view;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getCityId() {
        return cityId;
    }

    public void populateData() {
        ////// Getting countries
        CountriesApiClient.getInstance().getCountries(new CountriesResponseHandler() {
            @Override
            public void onSuccess(int count, Country[] countries) {
                // Skipped when the fragment is detached, since setCountries calls getString and
                // getActivity.
                if(getContext() != null) {
                    setCountries(countries);
                }
            }
        });
    }

    /**
     * Builds the country spinner and preselects the code taken from the arguments.
     */
    public void setCountries(final Country[] countries) {
        ArrayList<String> names = new ArrayList<>();
        names.add(languagePages.get("field_please_select", getString(R.string.please_select)));
        // Index 0 of names is the prompt row, so every country sits one position lower. A match at
        // country index 2 becomes spinner position 3; no match leaves -1, which becomes 0, the
        // prompt.
        int selectedPosition = -1;
        ListIterator<Country> iterator = Arrays.asList(countries).listIterator();
        while(iterator.hasNext()){
            Country country = iterator.next();
            names.add(country.getName());
            // If codes repeat, the last match wins.
            if(country.getCode().equals(countryCode)) {
                selectedPosition = iterator.previousIndex();
            }
        }
        // Clears a code that is not in the list, so getCountryCode never returns a country the
        // spinner does not show.
        if(selectedPosition == -1) {
            countryCode = "";
        }
        selectedPosition++;
        ArrayAdapter<String> spinnerCountryArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, names);
        spinnerCountryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(spinnerCountryArrayAdapter);
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0) {
                    // Only a different country discards the region and city. Reselecting the same
                    // country, as the setSelection below does for a preselected one, keeps the
                    // argument ids so that setRegions and setCities can preselect them.
                    if(!countryCode.equals(countries[position-1].getCode())) {
                        regionId = 0;
                        cityId = 0;
                    }
                    countryCode = countries[position-1].getCode();
                    // The lower spinners stay hidden until the new regions arrive; setRegions
                    // shows the region spinner again.
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);
                    CountriesApiClient.getInstance().getRegions(countryCode, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int count, Region[] regions) {
                            if(getContext() != null) {
                                setRegions(regions);
                            }
                        }
                    });
                } else {
                    // Choosing the prompt row clears all three levels.
                    countryCode = "";
                    regionId = 0;
                    cityId = 0;
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // The spinner reports this selection to the listener, which starts the region fetch when a
        // country was matched.
        spCountry.setSelection(selectedPosition);
    }

    /**
     * Works like setCountries, but for regions: ids are compared as ints, and regionId falls back
     * to 0 when the preselected region is absent.
     */
    public void setRegions(final Region[] regions) {
        ArrayList<String> names = new ArrayList<String>();
        names.add(languagePages.get("field_please_select", getString(R.string.please_select)));
        int selectedPosition = -1;
        for(ListIterator<Region> iterator = Arrays.asList(regions).listIterator(); iterator.hasNext(); ) {
            Region region = iterator.next();
            names.add(region.getName());
            if(region.getId() == regionId)
                selectedPosition = iterator.previousIndex();
        }
        if(selectedPosition == -1) {
            regionId = 0;
        }
        selectedPosition++;
        ArrayAdapter<String> spinnerRegionArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, names);
        spinnerRegionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRegion.setAdapter(spinnerRegionArrayAdapter);
        // Shown here because the country listener hid it while regions loaded.
        spRegion.setVisibility(View.VISIBLE);
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0) {
                    // Reselecting the same region keeps cityId, so setCities can still preselect
                    // the city from the arguments.
                    if(regionId != regions[position - 1].getId()) {
                        cityId = 0;
                    }
                    regionId = regions[position - 1].getId();
                    spCity.setVisibility(View.GONE);
                    // The city request uses the region id just stored.
                    CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int count, City[] cities) {
                            if(getContext() != null) {
                                setCities(cities);
                            }
                        }
                    });
                }
                else {
                    // The prompt row clears the region and the city together.
                    regionId = 0;
                    cityId = 0;
                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spRegion.setSelection(selectedPosition);
    }

    /**
     * Last level of the chain: the listener only records cityId and starts no further request.
     */
    public void setCities(final City[] cities) {
        ArrayList<String> names = new ArrayList<String>();
        names.add(languagePages.get("field_please_select", getString(R.string.please_select)));
        int selectedPosition = -1;
        for(ListIterator<City> iterator = Arrays.asList(cities).listIterator(); iterator.hasNext(); ) {
            City city = iterator.next();
            names.add(city.getName());
            if(city.getId() == cityId) {
                selectedPosition = iterator.previousIndex();
            }
        }
        if(selectedPosition == -1) {
            cityId = 0;
        }
        selectedPosition++;
        ArrayAdapter<String> spinnerCityArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, names);
        spinnerCityArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCity.setAdapter(spinnerCityArrayAdapter);
        spCity.setVisibility(View.VISIBLE);
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0) {
                    // Position 1 maps to cities[0], because the prompt occupies position 0.
                    cityId = cities[position - 1].getId();
                }
                else {
                    cityId = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spCity.setSelection(selectedPosition);
    }

}
