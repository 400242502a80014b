package com.selnorix.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

import com.google.firebase.crash.FirebaseCrash;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.Notifications;
import com.selnorix.application.models.Settings;
import com.selnorix.application.models.Slider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The application shared by every module. It holds the current activity and starts screens by
 * name: base screens from this package, application screens from "<package>.application" and
 * module screens from "<package>.modules.<module>". The application itself fills in the menus,
 * the init request and the names.
 */
public abstract class Base extends Application {
    protected static Base mInstance;
    /**
     * Bit mask of the CrashLoggingLevel flags whose reports are sent.
     */
    public static int crashLoggingLevel = CrashLoggingLevel.ERROR;

    private Activity activity;
    private String apiUrl = "";
    private String facebookAppId = "";
    private String googleAppId = "";
    private String applicationName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static Base getInstance() {
        return mInstance;
    }

    /**
     * Logs the exception, and reports it when its level is one of the levels being logged.
     */
    public static void crashReport(Exception e, int level) {
        Log.e("Base", "Level " + level + ": " + e.getMessage(), e);
        if ((level & crashLoggingLevel) != 0) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * The text given to a caller when the API answers nothing usable.
     */
    public static String[] getApiError() {
        return new String[] {"Server error. Please try again later."};
    }

    /**
     * The names of the modules the site has on, as mobile/init stores them under "modules".
     */
    public static String[] getActiveModules() {
        Map<String, Object> modules = Settings.getInstance().getModules();

        return modules == null ? new String[0] : modules.keySet().toArray(new String[modules.size()]);
    }

    public static SharedPreferences getApplicationSharedPreferences(String name, int mode) {
        return mInstance.getSharedPreferences(name, mode);
    }

    public static int dipToPixels(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The bitmap compressed in the given format, as a stream to upload.
     */
    public static InputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, 100, stream);

        return new ByteArrayInputStream(stream.toByteArray());
    }

    public abstract void init();

    public abstract void init(MobileResponseHandler handler);

    public abstract String[] getDependencies();

    public abstract void onNavigationItemSelected(MenuItem item, Activity activity);

    public abstract void buildMainMenu(Menu menu, MenuInflater menuInflater);

    public abstract void refreshMainMenu(Menu menu);

    public abstract void refreshSettingsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(int itemId);

    public abstract Slider getMediaSlider(int userId, String userName, ViewStub viewStub);

    public abstract String getApplicationPackageName();

    /**
     * A reply that the server refuses (someone blocked, no access) carries errors instead of data.
     * Its texts are shown and false is returned, so the caller leaves the reply alone.
     */
    public boolean checkPermissions(Map<String, Object> response) {
        ArrayList<ApiMessage> errors;
        try {
            errors = new ApiResponseHandler() {
                ArrayList<ApiMessage> errors(Map<String, Object> response) {
                    return parseResponseMessages(response).get(0);
                }
            }.errors(response);
        } catch (Exception e) {
            crashReport(e, 4);
            return false;
        }
        if (errors.isEmpty()) {
            return true;
        }

        ArrayList<String> texts = new ArrayList<>();
        for (ApiMessage error : errors) {
            texts.add(error.getText());
        }
        Notifications.getInstance().toast(TextUtils.join(", ", texts));

        return false;
    }

    /**
     * Called by every screen when it is created and resumed.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void startBaseActivity(String name) {
        start("com.selnorix.application." + name, null, true);
    }

    public void startApplicationActivity(String name) {
        start(getApplicationPackageName() + ".application." + name, null, true);
    }

    public void startModuleActivity(String module, String name) {
        startModuleActivity(module, name, null);
    }

    public void startModuleActivity(String module, String name, Bundle extras) {
        start(getApplicationPackageName() + ".modules." + module + "." + name, extras, true);
    }

    /**
     * Like startModuleActivity, but the current screen stays under the new one.
     */
    public void startActivityWithoutFinishing(String module, String name, Bundle extras) {
        start(getApplicationPackageName() + ".modules." + module + "." + name, extras, false);
    }

    /**
     * Starts the activity and finishes the current one, unless asked not to or unless the current
     * one carries "no_finish". A screen that is already the current one is not started again.
     * Without a current screen (none yet, or it is finishing) it is started from the application,
     * which needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void start(String className, Bundle extras, boolean finishCurrent) {
        Activity current = (activity != null && !activity.isFinishing()) ? activity : null;
        if (current != null && current.getClass().getName().equals(className)) {
            return;
        }

        Intent intent;
        try {
            intent = new Intent(this, Class.forName(className));
        } catch (ClassNotFoundException e) {
            crashReport(e, 1);
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }

        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            current.startActivity(intent);
            if (finishCurrent && !current.getIntent().getBooleanExtra("no_finish", false)) {
                current.finish();
            }
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getGoogleAppId() {
        return googleAppId;
    }

    public void setGoogleAppId(String googleAppId) {
        this.googleAppId = googleAppId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
}
