/*
 * Makes the home user list show my profile's guests: getUsers fetches one page from
 * my_guests/getGuests and hands User objects plus the total count to the list's handler. The
 * active menu item and the toolbar title are set for this screen.
 */
package com.selnorix.dpokeke.modules.my_guests;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.util.Utils;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

/**
 * The users who viewed my profile, the latest first, as the home list's user cards.
 */
public class MyGuestsActivity extends MainActivity {

    /**
     * Endpoint for one page of guests, posted through ApiClient.
     */
    private static final String guestsMethod = "my_guests/getGuests";

    /**
     * my_guests/getGuests gives one page: data.users and data.count, the number of all my guests.
     */
    @Override
    protected void getUsers(int page, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The page number is passed as given by MainActivity's paging.
        params.put("page", page);
        ApiClient.getInstance().post(guestsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server errors are turned into texts for onFailure, and the return skips parsing.
                if (!errors.isEmpty()) {
                    String[] texts = new String[errors.size()];
                    for (int i = 0; i < texts.length; i++) {
                        texts[i] = errors.get(i).getText();
                    }
                    handler.onFailure(texts);
                    return;
                }
                // data must be a map with a users list; here no try/catch surrounds the casts.
                Map<String, Object> data = (Map<String, Object>) response.get("data");
                ArrayList<User> users = new ArrayList<>();
                for (Map<String, Object> user : (ArrayList<Map<String, Object>>) data.get("users")) {
                    users.add(new User().load(user));
                }
                // count is the number of all guests, read with Utils.toInt, not the size of this
                // page.
                handler.onSuccess(users.toArray(new User[users.size()]), Utils.toInt(data.get("count")));
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Transport failure: only the generic API error reaches the list.
                handler.onFailure(Base.getApiError());
            }
        });
    }

    @Override
    protected int getActiveMenuItemId() {
        // Marks My guests as the current entry in the navigation menu.
        return R.id.nav_my_guests;
    }

    @Override
    protected LanguagePages setLangs() {
        // The title uses the language page text "my_guests", with the string resource as fallback.
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("my_guests", getString(R.string.menu_my_guests)));
        return langs;
    }
}
