/*
 * Lists the site's languages: onCreate copies each entry of Languages into a map of strings and
 * hands the list to LanguageAdapter, and setLangs sets the bar title from the server texts.
 */
package com.selnorix.dpokeke.application;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Languages;
import com.selnorix.dpokeke.application.adapters.LanguageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The site's languages; picking one switches the app's texts to it.
 */
public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each language as the adapter reads it: name, code and a numeric id, all as text.
        ArrayList<Map<String, String>> languages = new ArrayList<>();
        // Each value is cast to a map, so every language entry must be one; a value of another
        // type throws ClassCastException here.
        for (Object value : Languages.getInstance().get().values()) {
            Map<String, String> language = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // String.valueOf keeps numbers as their text and turns a null value into "null",
                // so the adapter only ever reads strings.
                language.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            languages.add(language);
        }

        LanguageAdapter adapter = new LanguageAdapter();
        RecyclerView list = (RecyclerView) findViewById(R.id.container);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // The data is set after the adapter is attached to the list.
        adapter.setData(languages);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_language;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // The built-in string resource is the fallback when the server sends no text for this key.
        getSupportActionBar().setTitle(languagePages.get("btn_change_lang", getString(R.string.btn_change_lang)));

        return languagePages;
    }
}
