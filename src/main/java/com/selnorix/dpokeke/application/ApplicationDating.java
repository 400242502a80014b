/*
 * Sets the app up at startup and drives its navigation drawer. onCreate sets the API and client
 * ids, starts BackendService, fills the id-to-key maps and calls init. init's handshake queues the
 * indicator, account and IM requests, then starts or stops BackendManager depending on whether a
 * user is logged in. buildMainMenu inflates the menu resources and gives each item a hidden badge
 * TextView as its action view. refreshMainMenu then sets translated titles and shows badges from
 * MainMenu indicators, which IndicatorsRequest fills using the static counters to decide when to
 * toast; AccountRequest keeps the cached account balance in step with the server.
 */
package com.selnorix.dpokeke.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selnorix.api.ApiClient;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.DefaultObservable;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.MainMenu;
import com.selnorix.application.models.Notifications;
import com.selnorix.application.models.Settings;
import com.selnorix.application.models.Slider;
import com.selnorix.application.util.Utils;
import com.selnorix.backend.BackendService;
import com.selnorix.backend.models.ARequest;
import com.selnorix.backend.models.BackendManager;
import com.selnorix.dpokeke.application.api.MobileApiClient;
import com.selnorix.dpokeke.modules.im.models.ImBackendRequest;
import com.selnorix.dpokeke.modules.media.models.MediaSlider;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationDating extends Base {

    /**
     * Module names returned by getDependencies. Several are the same strings that buildMainMenu
     * tests against getActiveModules and that onNavigationItemSelected passes to
     * startModuleActivity.
     */
    protected String[] dependencies = {
            "countries",
            "friendlist",
            "im",
            "like_me",
            "media",
            "packages",
            "payments",
            "services",
            "spam",
            "users",
            "users_connections",
            "users_payments",
            "kisses",
            "my_guests",
            "videochat",
            "blacklist",
    };

    /**
     * Drawer item id to key. The key serves twice: as the LanguagePages key for the item title and
     * as the MainMenu indicator key for its badge. Items with no entry keep their inflated title
     * and never show a badge.
     */
    private HashMap<Integer, String> mainMenuOptions = new HashMap<>();
    /**
     * Settings item id to LanguagePages key, used only to translate titles in refreshSettingsMenu;
     * these items have no badges.
     */
    private HashMap<Integer, String> settingsMenuOptions = new HashMap<>();

    // notifications
    public static int newFriendsCountForNotify = 0;
    /**
     * Last count seen per category, kept static so every IndicatorsRequest run compares against
     * the same values. A toast and analytics event fire only when a new count is higher than the
     * stored one.
     */
    public static int newMessagesCountForNotify = 0;
    public static int newChatsCountForNotify = 0;
    public static int newKissesCountForNotify = 0;
    public static int newGiftsCountForNotify = 0;
    public static int newGuestsCountForNotify = 0;
    public static int newFilesCountForNotify = 0;


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the API URL is set and before init() makes its first MobileApiClient
        // call.
        ApiClient.context = getApplicationContext();

        setApiUrl(getString(R.string.api_url));
        setFacebookAppId(getString(R.string.facebook_app_id));
        setGoogleAppId(getString(R.string.google_client_id));
        setApplicationName(getString(R.string.application_name));

        // Only this exact package name gets crash logging at level ALL; any other package reports
        // ERROR and above.
        if(getPackageName().equals("pgdating.selnorix.datingpro")) {
            Base.crashLoggingLevel = CrashLoggingLevel.ALL;
        } else {
            Base.crashLoggingLevel = CrashLoggingLevel.ERROR;
        }

        // The service starts here, but the polling requests it runs are only queued later, in
        // init's success callback.
        Intent intent = new Intent(this, BackendService.class);
        startService(intent);

        // Each key must match the one IndicatorsRequest uses for a badge to appear. For example,
        // nav_messages maps to "im", which is where the unread message count is stored. nav_home,
        // nav_search, nav_settings and others have keys IndicatorsRequest never fills, so they
        // only get translated titles.
        mainMenuOptions.put(R.id.nav_home, "find_people");
        mainMenuOptions.put(R.id.nav_search, "search");
        mainMenuOptions.put(R.id.nav_like_me, "menu_like_me");
        mainMenuOptions.put(R.id.nav_kisses, "kisses");
        mainMenuOptions.put(R.id.nav_profile, "page_my_profile");
        mainMenuOptions.put(R.id.nav_messages, "im");
        mainMenuOptions.put(R.id.nav_friends, "friends");
        mainMenuOptions.put(R.id.nav_account, "page_account");
        mainMenuOptions.put(R.id.nav_services, "services");
        mainMenuOptions.put(R.id.nav_settings, "settings");
        mainMenuOptions.put(R.id.nav_nearest_users, "title_nearest_users");
        mainMenuOptions.put(R.id.nav_my_guests, "my_guests");
        mainMenuOptions.put(R.id.nav_uploads, "uploads");
        mainMenuOptions.put(R.id.nav_videochats, "videochats");
        mainMenuOptions.put(R.id.nav_blacklist, "blacklist");

        settingsMenuOptions.put(R.id.action_change_email, "btn_change_email");
        settingsMenuOptions.put(R.id.action_change_password, "btn_change_password");
        settingsMenuOptions.put(R.id.action_select_language, "btn_change_lang");
        settingsMenuOptions.put(R.id.action_logout, "btn_logout");

        // Runs the no-argument init, whose handler opens AppErrorActivity on any handshake
        // failure.
        init();

        // Initialised last; get(target) below delegates to these trackers.
        AnalyticsTrackers.initialize(
                getApplicationContext()
        );
    }

    /**
     * The cast holds only when Base.mInstance is this class. If it is null, null is returned; if
     * it is another Base subclass, ClassCastException is thrown.
     */
    public static ApplicationDating getInstance() {
        return (ApplicationDating) Base.mInstance;
    }

    @Override
    public String[] getDependencies() {
        return this.dependencies;
    }

    @Override
    public void init()
    {
        // Default handler for app start: success needs no further step, and any failure replaces
        // the flow with the error screen.
        this.init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String[] errors) {
                ApplicationDating.this.startBaseActivity("AppErrorActivity");
            }
        });
    }

    @Override
    public void init(
            final MobileResponseHandler handler
    ) {
        // On success the three requests are queued whether or not a user is logged in. Only the
        // login check decides whether BackendManager runs them.
        new MobileApiClient().init(
            new MobileResponseHandler() {
                @Override
                public void onSuccess(
                        Map<String, Object> data
                ) {
                    BackendManager.addRequest(
                            new IndicatorsRequest()
                    );

                    BackendManager.addRequest(
                            new AccountRequest()
                    );
                    BackendManager.addRequest(
                            new ImBackendRequest()
                    );

                    // A logged-in user is loaded and polling starts. Otherwise polling stops and
                    // both the in-memory auth user and the stored user data are wiped, so no stale
                    // session survives.
                    if (Settings.isUserLogin()) {
                        AuthUser.getInstance().load();
                        BackendManager.getInstance().start();
                    } else {
                        BackendManager.getInstance().stop();
                        // clear auth user object
                        AuthUser.getInstance().clear();
                        Settings.getInstance().clearUserData();
                    }

                    // The caller's handler runs only after the backend state has been settled
                    // above. Failures pass the server errors through unchanged.
                    handler.onSuccess();
                }

                @Override
                public void onFailure(
                        String[] errors
                ) {
                    handler.onFailure(
                        errors
                    );
                }
            }
        );
    }

    @Override
    public void onNavigationItemSelected(
            MenuItem item,
            Activity activity
    ) {

        // Each drawer id opens one activity, either in the application or in a named module; an id
        // matching no branch does nothing.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Base.getInstance().startApplicationActivity(
                "MainActivity"
            );
        } else if (id == R.id.nav_search) {
            Base.getInstance().startModuleActivity(
                "users", "SearchActivity"
            );
        } else if (id == R.id.nav_nearest_users) {
            Base.getInstance().startModuleActivity(
                "users", "NearestUsersActivity"
            );
        } else if (id == R.id.nav_like_me) {
            Base.getInstance().startModuleActivity(
                "like_me", "LikeMeActivity"
            );
        } else if (id == R.id.nav_kisses) {
            Base.getInstance().startModuleActivity(
                "kisses", "KissesActivity"
            );
        } else if (id == R.id.nav_my_guests) {
            Base.getInstance().startModuleActivity(
                "my_guests", "MyGuestsActivity"
            );
        } else if (id == R.id.nav_uploads) {
            Base.getInstance().startModuleActivity(
                "users", "UploadsActivity"
            );
        } else if (id == R.id.nav_profile) {
            Base.getInstance().startModuleActivity(
                    "users", "MyProfileActivity"
            );
        } else if (id == R.id.nav_messages) {
            Base.getInstance().startModuleActivity(
                "im", "ImActivity"
            );
        } else if (id == R.id.nav_videochats) {
            Base.getInstance().startModuleActivity(
                    "videochat", "VideoChatsListActivity"
            );
        } else if (id == R.id.nav_friends) {
            Base.getInstance().startModuleActivity(
                "friendlist", "FriendsActivity"
            );
        } else if (id == R.id.nav_account) {
            Base.getInstance().startModuleActivity(
                "users_payments", "AccountActivity"
            );
        } else if (id == R.id.nav_services) {
            Base.getInstance().startModuleActivity(
                "users_payments", "ServicesActivity"
            );
        } else if (id == R.id.nav_blacklist) {
            Base.getInstance().startModuleActivity(
                    "blacklist", "BlacklistActivity"
            );
        } else if (id == R.id.nav_settings) {
            // Only the settings entry empties History before its activity starts.
            History.getInstance().clear();

            Base.getInstance().startApplicationActivity(
                "SettingsActivity"
            );
        }
    }

    @Override
    public void buildMainMenu(
            Menu menu,
            MenuInflater menuInflater
    ) {
        // Clearing first lets this be called repeatedly without duplicating entries.
        menu.clear();

        // Friends, like-me, messages, account and services entries appear only when their module
        // is active. Every other resource is inflated unconditionally.
        List<String> modules = Arrays.asList(getActiveModules());

        menuInflater.inflate(R.menu.main_menu_home, menu);

        if(modules.contains("friendlist"))
            menuInflater.inflate(R.menu.main_menu_friends, menu);

        menuInflater.inflate(R.menu.nearest_users, menu);
        menuInflater.inflate(R.menu.main_menu_my_guests, menu);
        menuInflater.inflate(R.menu.main_menu_blacklist, menu);

        // The submenu titles are literals with no id in mainMenuOptions, so getMainMenuTitle
        // leaves them untranslated. Their badge views stay invisible.
        SubMenu communicateMenu = menu.addSubMenu("Activities");
        {
            if (modules.contains("like_me"))
                menuInflater.inflate(R.menu.main_menu_like_me, communicateMenu);

            menuInflater.inflate(R.menu.main_menu_kisses, communicateMenu);

            if (modules.contains("im"))
                menuInflater.inflate(R.menu.main_menu_messages, communicateMenu);

            menuInflater.inflate(R.menu.main_menu_videochat, communicateMenu);
            menuInflater.inflate(R.menu.main_menu_uploads, communicateMenu);
        }

        SubMenu accountMenu = menu.addSubMenu("Account");
        {
            if (modules.contains("users_payments"))
                menuInflater.inflate(R.menu.main_menu_account, accountMenu);

            if (modules.contains("services"))
                menuInflater.inflate(R.menu.main_menu_services, accountMenu);

            menuInflater.inflate(R.menu.main_menu_settings, accountMenu);
        }

        Context context = Base.getInstance().getApplicationContext();
        // A single LayoutParams object, vertically centred, is shared by every badge TextView
        // built in this pass.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        // Top-level items get their badge views here. buildMainSubmenu then does the same for
        // their submenu items, recursively.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            buildMenuItems(item, context, lp);

            buildMainSubmenu(item, context, lp);
        }

        // Refreshes at once so titles and badges reflect the current LanguagePages and MainMenu
        // state.
        this.refreshMainMenu(menu);
    }

    /**
     * Recurses to whatever depth the submenus nest, reusing the caller's context and layout
     * params.
     */
    public void buildMainSubmenu(
            MenuItem item,
            Context context,
            RelativeLayout.LayoutParams lp
    ) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
            for (int j = 0; j < subMenu.size(); j++) {
                item = subMenu.getItem(j);

                buildMenuItems(item, context, lp);

                buildMainSubmenu(item, context, lp);
            }
        }
    }

    /**
     * Makes each item checkable, localises its title and sets a RelativeLayout whose only child is
     * an invisible TextView badge. refreshMainMenuItem relies on exactly this structure. Padding
     * is in pixels.
     */
    private void buildMenuItems(MenuItem item, Context context, RelativeLayout.LayoutParams lp) {
        item.setTitle(this.getMainMenuTitle(item));
        item.setCheckable(true);

        RelativeLayout rl = new RelativeLayout(this);
        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(8, 8, 8, 8);
        tv.setVisibility(View.INVISIBLE);

        rl.addView(tv);

        MenuItemCompat.setActionView(item, rl);
    }

    /**
     * Can be called after any indicator or language change, but only after buildMainMenu has given
     * every item its badge view.
     */
    @Override
    public void refreshMainMenu(
            Menu menu
    ) {
        MainMenu mainMenu = MainMenu.getInstance();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            refreshMainMenuItem(mainMenu, item);

            refreshMainSubmenu(item, mainMenu);
        }
    }
    public void refreshMainSubmenu(
            MenuItem item, MainMenu mainMenu
    ) {
        // Same recursive walk as buildMainSubmenu, so the items refreshed match the items built.
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
            for (int j = 0; j < subMenu.size(); j++) {
                item = subMenu.getItem(j);

                refreshMainMenuItem(mainMenu, item);

                refreshMainSubmenu(item, mainMenu);
            }
        }
    }

    public void refreshMainMenuItem(MainMenu mainMenu, MenuItem item) {
        item.setTitle(this.getMainMenuTitle(item));

        Integer id = item.getItemId();
        // Child 0 is the badge TextView added in buildMenuItems. An item whose action view was not
        // built there fails this cast.
        RelativeLayout rl = (RelativeLayout) MenuItemCompat.getActionView(item);
        TextView tv = (TextView) rl.getChildAt(0);

        // Example: if MainMenu holds "3" under "im", the messages item shows "3"; an empty
        // indicator hides the badge again. Items with no map entry are always hidden.
        if (mainMenuOptions.containsKey(id)) {

            String indicator = mainMenu.getIndicator(mainMenuOptions.get(id));
            tv.setText(indicator);

            if (!indicator.isEmpty()) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshSettingsMenu(
            Menu menu
    ) {
        // Only translates titles, and only for top-level items; submenus are not walked.
        MenuItem item;
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);

            item.setTitle(this.getSettingsMenuTitle(item));
        }
    }

    /**
     * Action bar options
     */
    @Override
    public boolean onOptionsItemSelected(int id) {

        // Returns true when the id was handled, false otherwise so the caller can fall back.
        // R.id.home here is the app's own id and opens MainActivity.
        if (id == R.id.home) {
            Base.getInstance().startApplicationActivity(
                "MainActivity"
            );

            return true;
        }
        else if (id == R.id.action_change_email) {
            Base.getInstance().startModuleActivity(
                "users", "ChangeEmailActivity"
            );

            return true;
        }
        else if (id == R.id.action_change_password) {
            Base.getInstance().startModuleActivity(
                "users", "ChangePasswordActivity"
            );

            return true;
        }
        else if (id == R.id.action_select_language) {
            Base.getInstance().startApplicationActivity(
                    "LanguageActivity"
            );

            return true;
        }

        else if (id == R.id.action_logout) {
            Base.getInstance().startModuleActivity(
                "users", "LogoutActivity"
            );

            return true;
        }

        return false;
    }

    // utils
    private String getMainMenuTitle(MenuItem item) {
        // Uses the mapped key with the current title as fallback. After a refresh the title
        // already holds the last translation, so a later missing key keeps that text. Example:
        // nav_home looks up "find_people".
        Integer id = item.getItemId();

        return this.mainMenuOptions.containsKey(id) ?
            LanguagePages.getInstance().get(
                this.mainMenuOptions.get(id),
                item.getTitle().toString()
            ) :
            item.getTitle().toString()
        ;
    }

    private String getSettingsMenuTitle(MenuItem item) {
        // Same lookup as getMainMenuTitle, using the settings map.
        Integer id = item.getItemId();

        return this.settingsMenuOptions.containsKey(id) ?
            LanguagePages.getInstance().get(
                this.settingsMenuOptions.get(id),
                item.getTitle().toString()
            ) :
            item.getTitle().toString()
        ;
    }

    /**
     * Build slider for media popup view
     *
     * @param userId
     * @param userName
     * @param viewStub
     */
    @Override
    public Slider getMediaSlider(
            int userId,
            String userName,
            ViewStub viewStub
    ) {
        // The layout must be set before inflate(). A ViewStub can be inflated only once, so each
        // stub yields one slider.
        viewStub.setLayoutResource(R.layout.content_slider);

        return new MediaSlider(
                userId,
                userName,
                viewStub.inflate()
        );
    }

    public Tracker get(
            AnalyticsTrackers.Target target
    ) {
        // Valid once AnalyticsTrackers.initialize has run in onCreate.
        return AnalyticsTrackers.getInstance().get(
                target
        );
    }

    @Override
    public String getApplicationPackageName() {
        return getPackageName();
    }

    /**
     * Request run by BackendManager; getName and getData describe the call, and handler receives
     * its response.
     */
    public class AccountRequest extends ARequest {

        @Override
        public void handler(
                Map<String, Object> data
        ) {
            try {
                // A missing "account" becomes the string "null", which fails parseDouble. That
                // exception, like any other here, is caught below and reported at API level.
                String accountStr = String.valueOf(data.get("account"));
                Double account = Double.parseDouble(accountStr);

                // The direction of change picks the analytics event. Example: cached 10.0 and
                // server 7.5 sends the write-off event; cached 7.5 and server 10.0 sends the
                // added-funds event. Tracker failures are only reported as warnings, so the
                // balance update still runs.
                if (
                        AuthUser.getInstance().getAccount() >
                        account
                ) {
                    try {
                        BaseActivity.mTracker.send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("Event")
                                        .setAction("Write off funds from account")
                                        .build()
                        );
                    } catch (Exception exception) {
                        Base.crashReport(exception, CrashLoggingLevel.WARNING);
                    }
                } else if (
                        AuthUser.getInstance().getAccount() <
                        account
                ) {
                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("Added funds on account")
                                .build()
                        );
                    } catch (Exception exception) {
                        Base.crashReport(exception, CrashLoggingLevel.WARNING);
                    }
                }

                if (AuthUser.getInstance().getAccount() != account) {
                    AuthUser.getInstance().setAccount(
                        account
                    );

                    Map<String, Object> userData = Settings.getInstance().getUserData();
                    // The stored user data is rewritten only when it already holds an "account"
                    // key; a missing key is never added.
                    if (userData != null) {
                        if (
                                userData.containsKey("account")
                        ) {
                            userData.remove("account");
                            userData.put("account", account);

                            Settings.getInstance().saveUserData(
                                    userData
                            );
                        }
                    }
                }
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.API);
            }
        }

        @Override
        public Map<String, Object> getData()
        {
            // Response data for this request is expected under the key "account", which handler
            // reads.
            Map<String, Object> data = new HashMap<>();

            data.put("module", "users");
            data.put("model", "users_model");
            data.put("method", "getAccount");
            data.put(
                    "user",
                    new String[] {
                            "getAccount",
                    }
            );

            return data;
        }

        @Override
        public String getName() {
            // Same string as the data key listing the requested method.
            return "user";
        }
    }

    /**
     * Request polling the per-category counts of new items. Its handler turns them into MainMenu
     * badge indicators, toasts and analytics events.
     */
    public class IndicatorsRequest extends ARequest {

        @Override
        public void handler(
                Map<String, Object> data
        ) {

            // Keys here are mainMenuOptions values, so each count lands on the matching drawer
            // item's badge.
            HashMap<String, String> indicators = new HashMap<>();

            MainMenu mainMenu = MainMenu.getInstance();
            LanguagePages languagePages = LanguagePages.getInstance();

            int newMessages = Utils.toInt(data.get("new_messages"));
            // Example: 2 then 3 toasts once, 3 then 3 stays silent, and 3 then 1 is silent and
            // stores 1. A zero resets the counter, so any later non-zero count toasts again.
            if (newMessages > 0) {
                indicators.put("im", String.valueOf(newMessages));

                if (newMessages > newMessagesCountForNotify) {
                    Notifications.getInstance().toast(
                            languagePages.get("new_messages", getString(R.string.new_messages))
                    );

                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New message")
                                .build());
                    } catch (Exception ex){
                        // Analytics failures are only printed, so the toast and counter update
                        // still happen.
                        ex.printStackTrace();
                    }
                }

                newMessagesCountForNotify = newMessages;
            } else {
                newMessagesCountForNotify = 0;
            }

            int newFriends = Utils.toInt(data.get("new_friends"));
            if (newFriends > 0) {
                indicators.put("friends", String.valueOf(newFriends));

                if (newFriends > newFriendsCountForNotify) {
                    Notifications.getInstance().toast(
                            languagePages.get("new_friends", getString(R.string.new_friends))
                    );

                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New friend")
                                .build());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                newFriendsCountForNotify = newFriends;
            } else {
                newFriendsCountForNotify = 0;
            }

            // Video chats follow a different rule from the other categories. The counter and
            // DefaultObservable are updated on any change, including a drop to zero, and the toast
            // fires only on a rise. Example: 2 then 0 is silent but stores 0 and signals a change.
            int newChats = Utils.toInt(data.get("new_chats"));
            if (newChats > 0) {
                indicators.put("videochats", String.valueOf(newChats));
            }

            if (newChats != newChatsCountForNotify) {

                if (newChats > newChatsCountForNotify) {
                    Notifications.getInstance().toast(
                            languagePages.get("new_chats", getString(R.string.new_chats))
                    );

                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New videochat")
                                .build());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                newChatsCountForNotify = newChats;
                DefaultObservable.getInstance().setChanges();
            }


            int newKisses = Utils.toInt(data.get("new_kisses"));
            if (newKisses > 0) {
                indicators.put("kisses", String.valueOf(newKisses));

                if (newKisses > newKissesCountForNotify) {
                    Notifications.getInstance().toast(
                            languagePages.get("new_kisses", getString(R.string.new_kisses))
                    );

                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New kiss")
                                .build());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                newKissesCountForNotify = newKisses;
            } else {
                newKissesCountForNotify = 0;
            }

            int newGuests = Utils.toInt(data.get("new_guests"));
            if (newGuests > 0) {
                indicators.put("my_guests", String.valueOf(newGuests));

                if (newGuests > newGuestsCountForNotify) {
                    Notifications.getInstance().toast(
                            languagePages.get("new_guests", getString(R.string.new_guests))
                    );

                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New guest")
                                .build());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                newGuestsCountForNotify = newGuests;
            } else {
                newGuestsCountForNotify = 0;
            }

            int newFiles = Utils.toInt(data.get("new_files"));
            if (newFiles > 0) {
                indicators.put("uploads", String.valueOf(newFiles));

                if (newFiles > newFilesCountForNotify) {
                    Notifications.getInstance().toast(
                            languagePages.get("new_files", getString(R.string.new_files))
                    );

                    try {
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("New file received")
                                .build());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                newFilesCountForNotify = newFiles;
            } else {
                newFilesCountForNotify = 0;
            }

            // An empty map clears all badges, so an item whose count dropped to zero loses its
            // badge.
            if (indicators.size() > 0) {
                mainMenu.setIndicators(indicators);
            } else {
                mainMenu.clearIndicators();
            }
        }

        @Override
        public Map<String, Object> getData()
        {
            Map<String, Object> data = new HashMap<>();

            data.put("module", "mobile");
            data.put("model", "mobile_model");
            // Every name requested here is read back by handler under the same key.
            data.put("method", "get_indicators");
            data.put(
                    "indicators",
                    new String[] {
                            "new_messages",
                            "new_friends",
                            "new_kisses",
                            "new_guests",
                            "new_files",
                            "new_chats"
                    }
            );

            return data;
        }

        @Override
        public String getName() {
            return "indicators";
        }
    }

}
