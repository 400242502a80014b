/*
 * Checks the search form's filters. It adds Dan, a 28-year-old man, as account 4, signs boris in,
 * opens search from the drawer and runs two queries. After each query it reads the name on the
 * first card.
 */
package com.selnorix.dpokeke.modules.users;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnorix.Driver;
import com.selnorix.dpokeke.R;
import com.selnorix.server.Account;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SearchActivityTest {
    @Test
    public void theFormFiltersTheCardsByTypeAndAge() {
        synchronized (ApiServer.class) {
            Account dan = new Account();
            dan.id = 4;
            dan.fields.put("nickname", "Dan");
            dan.fields.put("user_type", "male");
            dan.fields.put("age", "28");
            ApiServer.state().users.add(dan);
        }
        SearchActivity search = NearestUsersTest.drawer(LoginTest.signIn("boris@example.com", "boris123"), R.id.nav_search, SearchActivity.class);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.container);
        RadioGroup type = (RadioGroup) search.findViewById(R.id.search_looking_for);
        // The minimum age field starts at "18".
        assertEquals("18", ((EditText) search.findViewById(R.id.search_age_min)).getText().toString());

        // a woman of 25 to 30: Anna, not Clara (24) nor Dan (a man of 28)
        ((RadioButton) type.findViewWithTag("female")).setChecked(true);
        ((EditText) search.findViewById(R.id.search_age_min)).setText("25");
        ((EditText) search.findViewById(R.id.search_age_max)).setText("30");
        search.findViewById(R.id.search_button).performClick();
        // One card matches, and the adapter counts one more item besides it, hence 1 + 1. The
        // first card joins name and age with a non-breaking space.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 1 + 1);
        Driver.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Anna\u00A027", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name)).getText().toString());

        // a woman of any age in Germany: Clara
        ((EditText) search.findViewById(R.id.search_age_min)).setText("18");
        ((EditText) search.findViewById(R.id.search_age_max)).setText("80");
        Spinner country = (Spinner) search.findViewById(R.id.spCountry);
        // The country list fills in later, so the test waits for entry 2, then for "Germany" to be
        // selected before searching.
        Driver.waitUntil(() -> country.getAdapter() != null && country.getAdapter().getCount() > 2);
        country.setSelection(2);
        Driver.waitUntil(() -> country.getSelectedItem().equals("Germany"));
        search.findViewById(R.id.search_button).performClick();
        // Count and name are waited on together, because the list may still show the previous
        // result of one card.
        Driver.waitUntil(() -> list.getAdapter().getItemCount() == 1 + 1
                && list.findViewHolderForAdapterPosition(0) != null
                && ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name)).getText().toString().startsWith("Clara"));
    }
}
