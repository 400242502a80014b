/*
 * Base activity for the app's screens, supplying the shared shell: toolbar, navigation drawer, a
 * progress overlay and the subclass layout inflated from getActivityLayout into a stub. onCreate
 * builds everything in order, and subclasses must call it before looking up views of their own
 * layout. Three observers on the LanguagePages, MainMenu and Settings singletons refresh the menu,
 * the drawer header and the language texts; onDestroy unregisters them. The class also records
 * screen history, requests runtime permissions, sends Google Analytics screen views, brackets
 * app-indexing views between onStart and onStop, and formats dates for display.
 */
package com.selnorix.application;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.MainMenu;
import com.selnorix.application.models.Messages;
import com.selnorix.application.models.Settings;
import com.selnorix.application.util.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Constant true; subclasses hide the toolbar by overriding isActionBar, not by changing this
     * field.
     */
    private static final boolean actionBarEnabled = true;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    public Toolbar toolbar;
    private NavigationView navigationView;
    private View headerLayout;
    private NavigationUserLogo navigationUserLogo;
    private ActivityLanguages activityLanguages;
    private ActivityMainMenu activityMainMenu;
    /**
     * Drives the repeating progress animation; pending posts are cleared in animateProgress and
     * onDestroy.
     */
    private Handler progressHandler = new Handler();
    private boolean backNavigationEnabled = false;
    /**
     * Set by checkUserLogin(true) when a redirect to the start screen has been launched; onResume
     * then skips its language, menu and message refresh.
     */
    private boolean needRedirect = false;
    /**
     * False until the first onResume, so language-change notifications that arrive earlier are
     * dropped.
     */
    private boolean viewsAvailable = false;
    /**
     * Read by the delayed runnable in animateProgress to decide whether to run another pass.
     */
    private boolean showProgress = false;
    /**
     * Static, so one value is shared by every activity; when true, back removes the last history
     * entry and finishes instead of calling History.back.
     */
    public static Boolean needFinishOnBackPressed = false;
    protected View mContainerView;
    protected View mProgressView;
    /**
     * Static header views that NavigationUserLogo updates; they are reassigned by each activity
     * that builds the drawer.
     */
    public static TextView tvUserName;
    public static ImageView userLogo;
    /**
     * Must be set before super.onCreate reaches setHistory for this screen to be left out of
     * History.
     */
    public boolean noHistory = false;
    /**
     * Ties requestPermissions in getPermissions to the matching branch in
     * onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST_CODE = 10;


    /**
     * Creates the tracker lazily on first use and stores it in the static mTracker, so later
     * activities reuse the same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.trackerId));
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    public GoogleApiClient client;
    public FirebaseAnalytics mFirebaseAnalytics;
    public static Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout must be set first, because every findViewById below searches it.
        setContentView(R.layout.activity_base);
        // Registers this activity with Base; onResume repeats it so Base points at the foreground
        // activity.
        Base.getInstance().setActivity(this);
        mTracker = getDefaultTracker();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The base isBackNavigation returns this still-false field, so only subclasses that
        // override it get back navigation.
        backNavigationEnabled = isBackNavigation();
        if (!isActionBar())
            toolbar.setVisibility(View.GONE);

        // Only a logged-in user gets a working drawer; false is passed so no redirect starts from
        // here.
        if (checkUserLogin(false)) {
            // The toolbar is handed to the toggle only without back navigation; otherwise null is
            // passed and the toolbar's navigation icon is set to back further down.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, backNavigationEnabled ? null : toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    // Each invalidation triggers onPrepareOptionsMenu, which refreshes the drawer
                    // menu and the counter indicator.
                    invalidateOptionsMenu();
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();

            navigationView = (NavigationView) findViewById(R.id.nav_view);
            headerLayout = navigationView.inflateHeaderView(R.layout.left_nav_header);
            userLogo = (ImageView) headerLayout.findViewById(R.id.imageUserLogo);
            String userLogoUrl = Settings.getInstance().mUserLogoUrl;
            // With no URL the header image keeps whatever the layout defines.
            if (userLogoUrl != null) {
                Picasso.with(this)
                        .load(userLogoUrl)
                        .transform(new CircleTransformation())
                        .into(userLogo);
            }
            userLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Base.getInstance().startModuleActivity("users", "MyProfileActivity", bundle);
                }
            });
            // Its constructor subscribes to Settings, so later logo or name changes reach the
            // static header views.
            navigationUserLogo = new NavigationUserLogo(this);

            tvUserName = (TextView)headerLayout.findViewById(R.id.tvUserName);
            tvUserName.setText(Settings.getInstance().userName);

            // The first matching row wins, so order matters: a checked, enabled item matches the
            // second row and is white, while a selected item that is not checked reaches the third
            // row and is gray.
            ColorStateList colorStates = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, //disabled
                            new int[]{android.R.attr.state_checked}, //enabled
                            new int[]{android.R.attr.state_selected}, //selected
                            new int[]{android.R.attr.state_enabled} //enabled
                    },
                    new int[] {
                            ContextCompat.getColor(this, R.color.gray_dk), //disabled
                            ContextCompat.getColor(this, R.color.white), //enabled
                            ContextCompat.getColor(this, R.color.gray_dk), //selected
                            ContextCompat.getColor(this, R.color.white) //enabled
                    }
            );

            navigationView.setItemTextColor(colorStates);
            navigationView.setItemIconTintList(colorStates);

            // Checked items get the dark red background; the second entry is a fully transparent
            // color (0).
            StateListDrawable drawableStates = new StateListDrawable();
            drawableStates.addState(new int[]{ android.R.attr.state_checked },
                    new ColorDrawable(ContextCompat.getColor(this, R.color.main_color_red_dk)));
            drawableStates.addState(new int[]{ android.R.attr.state_empty },
                    new ColorDrawable(0));

            navigationView.setItemBackground(drawableStates);

            int translucentDecorId = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
            if (translucentDecorId != 0) {
            }
            navigationView.setNavigationItemSelectedListener(this);

            // Base fills the drawer menu; onPrepareOptionsMenu refreshes it later.
            Base.getInstance().buildMainMenu(navigationView.getMenu(), getMenuInflater());
        }
        else
        {
            // Guests cannot swipe the drawer open.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (backNavigationEnabled) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (!noHistory)
            setHistory();

        // Hidden until onResume or onPrepareOptionsMenu decides whether there is a count to show.
        findViewById(R.id.main_menu_indicator).setVisibility(View.GONE);

        // The subclass layout is inflated here, so container and progress must exist in it or in
        // the base layout; showProgress dereferences both right after.
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        stub.setLayoutResource(getActivityLayout());
        stub.inflate();
        mContainerView = findViewById(R.id.container);
        mProgressView = findViewById(R.id.progress);

        // Shows the content; showProgress is now false, so the progress animation runs one pass
        // and does not repeat.
        showProgress(false);

        // The observer stays in LanguagePages' observer list until onDestroy. viewsAvailable only
        // turns true in onResume, so changes before the first resume are ignored.
        activityLanguages = new ActivityLanguages(new OnLanguageChangeListener() {
            @Override
            public void OnChange() {
                if (viewsAvailable)
                    setLangs(true);
            }
        });

        // Subscribes to MainMenu in its constructor; the reference is kept so onDestroy can
        // unsubscribe it.
        activityMainMenu = new ActivityMainMenu();

        // Built here, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        Log.d("google client", "google client = " + client);
        if (android.os.Build.VERSION.SDK_INT >= 23) {

        }
    }

    /**
     * Returns true only when every requested permission is already granted, including for an empty
     * list; otherwise it requests just the missing ones and returns false, with the outcome
     * arriving in onRequestPermissionsResult. For example, with CAMERA granted and RECORD_AUDIO
     * not, only RECORD_AUDIO is requested and the result is false.
     */
    public boolean getPermissions(ArrayList<String> perms) {
        ArrayList<String> permissions = new ArrayList<String>();
        boolean permissionsGranted = false;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(perm);
            }
        }
        if (permissions.size() > 0) {
            //permission denied, request it

            String[] permsArray = permissions.toArray(new String[permissions.size()]);
            Log.d("Perms", "Permissions granted = " + permsArray);

            ActivityCompat.requestPermissions(this,
                    permsArray,
                    PERMISSION_REQUEST_CODE);
        } else {
            //permission granted
            permissionsGranted = true;
        }
        return permissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes fall through without action.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Boolean grantError = false;
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    grantError = true;
                }
            }
            if (grantError) {
                //permission denied
                Messages.getInstance().add("Can't get access to this function! No permissions granted");
                onBackPressed();
            } else {
                // The action that needed the permission is not re-run, so the user is asked to
                // repeat it.
                showMessage("Permissions granted! Please try again.");
            }
            return;
        }
    }

    public abstract int getActivityLayout();

    @Override
    protected void onResume() {
        super.onResume();
        Base.getInstance().setActivity(this);

        // Screen name example: "Activity~com.selnorix.application.ConnectActivity".
        String className = getClass().getCanonicalName();
        mTracker.setScreenName("Activity~" + className);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // From here on, language changes trigger setLangs through ActivityLanguages.
        viewsAvailable = true;

        if (!needRedirect){
            setLangs();

            TextView indicatorView = (TextView) findViewById(R.id.main_menu_indicator);
            indicatorView.setVisibility(View.GONE);
            // The unread count is shown only on drawer screens, not on back-navigation screens,
            // and only for a logged-in user.
            if(!backNavigationEnabled &&  checkUserLogin(false)){
                int count = MainMenu.getInstance().getCount();
                if(count > 0) {
                    indicatorView.setText(String.valueOf(count));
                    indicatorView.setVisibility(View.VISIBLE);
                }
            }

            // Queued messages are joined into a single snackbar, so ["A", "B"] shows "A, B".
            String[] messages = Messages.getInstance().get();
            if (messages.length > 0) showMessages(messages);
        }

    }

    public boolean isActionBar(){
        return actionBarEnabled;
    }

    public boolean isBackNavigation(){
        return backNavigationEnabled;
    }

    public void setHistory() {
        History.getInstance().add(getClass().getCanonicalName(), getIntent().getExtras());
    }

    protected LanguagePages setLangs() {
        return setLangs(true);
    }

    /**
     * The base version ignores init; it refreshes the options menu and returns the LanguagePages
     * singleton so subclasses can read their texts.
     */
    protected LanguagePages setLangs(boolean init) {
        invalidateOptionsMenu();
        return LanguagePages.getInstance();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only a second back press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(needFinishOnBackPressed){
                History.getInstance().removeLastActivityFromHistory();
                finish();
                return;
            }
            History.getInstance().back(this);
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.

        Base.getInstance().onNavigationItemSelected(item, this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Guests get the guest settings menu; a logged-in user gets the user menu.
        int menuId = R.menu.settings_menu_guest;
        findViewById(R.id.main_menu_indicator).setVisibility(View.GONE);

        if(checkUserLogin(false))
            menuId = R.menu.settings_menu_user;

        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Modify the menu here

        if(checkUserLogin(false)) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Base.getInstance().refreshMainMenu(navigationView.getMenu());
            TextView indicatorView = (TextView) findViewById(R.id.main_menu_indicator);
            indicatorView.setVisibility(View.GONE);
            if(!backNavigationEnabled) {
                int count = MainMenu.getInstance().getCount();
                if (count > 0) {
                    indicatorView.setText(String.valueOf(count));
                    indicatorView.setVisibility(View.VISIBLE);
                }
            }
            int menuItemId = getActiveMenuItemId();
            Log.d("Menu item", "Menu item id = " + menuItemId);
            // The default getActiveMenuItemId returns 0, so no drawer item is checked unless a
            // subclass returns a real id.
            if (menuItemId > 0) {
                navigationView.setCheckedItem(menuItemId);
            }
        }

        // Runs for guests too, so the settings menu is refreshed whatever the login state.
        Base.getInstance().refreshSettingsMenu(menu);

        return super.onPrepareOptionsMenu(menu); // Let parent do the rest
    }

    protected int getActiveMenuItemId(){
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Base gets the first chance; the framework handles the item only when Base returns false.
        return Base.getInstance().onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns false for a guest in both modes; with isNeedRedirect it also flags needRedirect and
     * opens StartActivity, but leaves this activity running.
     */
    public boolean checkUserLogin(boolean isNeedRedirect) {
        if(!Settings.isUserLogin()){
            if(isNeedRedirect){
                needRedirect = true;
                Base.getInstance().startApplicationActivity("StartActivity");
            }
            return false;
        }

        return true;
    }

    /**
     * Any MainMenu change invalidates the options menu, which updates the drawer and its counter.
     */
    public class ActivityMainMenu implements Observer {
        public ActivityMainMenu() {
            MainMenu.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object o) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Has a no-op default; onCreate overrides OnChange anonymously to reload the language texts.
     */
    public class OnLanguageChangeListener {
        public void OnChange() {}
    }

    /**
     * Forwards each LanguagePages notification to the handler, ignoring what was passed with it.
     */
    public class ActivityLanguages implements Observer {
        private OnLanguageChangeListener handler;

        public ActivityLanguages(OnLanguageChangeListener handler) {
            this.handler = handler;
            LanguagePages.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object o) {
            this.handler.OnChange();
        }
    }

    /**
     * Falls back to 0 when the platform has no status_bar_height dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showMessage(String message) {
        // Needs a view with id content in the layout; the Action button has a null listener and
        // only dismisses the bar.
        Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    public void showMessages(String [] messages) {
        showMessage(TextUtils.join(", ", messages));
    }

    /**
     * Keeps the drawer header in sync with Settings; it writes to the static header views set in
     * onCreate.
     */
    private class NavigationUserLogo implements Observer {

        BaseActivity activity;

        public NavigationUserLogo(BaseActivity activity) {
            this.activity = activity;
            Settings.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            String userLogoUrl = Settings.getInstance().mUserLogoUrl;
            // With a null URL only the name is refreshed and the old image stays.
            if (userLogoUrl != null) {
                Picasso.with(this.activity)
                        .load(userLogoUrl)
                        .transform(new CircleTransformation())
                        .into(userLogo);
            }
            tvUserName.setText(Settings.getInstance().userName);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        showProgress = show;
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in the end listener, so the final state
            // holds even if the alpha animation is interrupted.
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
            mContainerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // Starts the pulsing loop; it continues only while showProgress is true.
            animateProgress();
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Each pass scales the progress view from 0.4 to 0.3 over 500 ms, then after 1000 ms cancels
     * the set and, if progress is still shown, starts another pass.
     */
    private void animateProgress() {
        ObjectAnimator growX = ObjectAnimator.ofFloat(mProgressView, "scaleX", 0.4f, 0.3f);
        growX.setDuration(500);
        ObjectAnimator growY = ObjectAnimator.ofFloat(mProgressView, "scaleY", 0.4f, 0.3f);
        growY.setDuration(500);

        final AnimatorSet bouncer = new AnimatorSet();
        bouncer.playTogether(growX, growY);
        bouncer.start();

        // One pass is pending at a time, so repeated calls do not start parallel loops.
        progressHandler.removeCallbacksAndMessages(null);
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bouncer.cancel();
                if(showProgress)
                    animateProgress();
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects before AppIndex.start uses the client; onStop ends the same view action before
        // disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Base Page",
                Uri.parse("android-app://" + Base.getInstance().getApplicationPackageName()+ "/http/")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending animation passes and unsubscribes the three observers so the singletons no
        // longer call into this activity.
        progressHandler.removeCallbacksAndMessages(null);
        LanguagePages.getInstance().deleteObserver(activityLanguages);
        MainMenu.getInstance().deleteObserver(activityMainMenu);
        Settings.getInstance().deleteObserver(navigationUserLogo);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Base Page",
                Uri.parse("android-app://" + Base.getInstance().getApplicationPackageName()+ "/http/")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    public void hideInput()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // When no view has focus, getCurrentFocus returns null; the exception is caught and
        // reported to Firebase Crash instead of crashing.
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Compares the yyyyMMdd forms of the date and the current time in the default time zone: on
     * the same day it shows only the time, such as "14:05", otherwise day, abbreviated month and
     * two-digit year. Any exception, such as a null date, yields an empty string.
     */
    public static String formatDateAndTime(Date unformattedDate) {
        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String resultDate = "";

        try {
            String date = sdf.format(unformattedDate);
            String today = sdf.format(todayDate);

            if(date.equals(today))
                sdf = new SimpleDateFormat("HH:mm");
            else
                sdf = new SimpleDateFormat("dd MMM, yy");

            resultDate = sdf.format(unformattedDate);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            FirebaseCrash.report(ex);
        }

        return resultDate;
    }

    /**
     * Parses text in "yyyy-MM-dd HH:mm:ss" form, then formats like the Date version. If parsing
     * fails, the date stays null, the format call throws, and the caught exception leaves the
     * result as an empty string.
     */
    public static String formatDateAndTime(String unformattedDateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date unformattedDate = null;
        try {
            unformattedDate = format.parse(unformattedDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String resultDate = "";

        try {
            String date = sdf.format(unformattedDate);
            String today = sdf.format(todayDate);

            if(date.equals(today))
                sdf = new SimpleDateFormat("HH:mm");
            else
                sdf = new SimpleDateFormat("dd MMM, yy");

            resultDate = sdf.format(unformattedDate);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            FirebaseCrash.report(ex);
        }

        return resultDate;
    }

}
