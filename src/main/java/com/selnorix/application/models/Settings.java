/*
 * Persists app settings as plain strings and Gson-serialized JSON maps in one private
 * SharedPreferences file, exposing save, clear and get accessors on a single shared instance. The
 * bulk save method routes each entry of an incoming map to a matching saveX or clearX method by
 * reflection, using the names in Key. Some accessors delegate to the LanguagePages, Language,
 * Languages and UserTypes singletons instead of storing values directly. As an Observable it
 * notifies observers when the user logo URL, the user name or the downloaded logo bitmap changes.
 */
package com.selnorix.application.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnorix.application.Base;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Manage application settings
 */
public class Settings extends Observable {
    private static final String SHARED_KEY = "settings";
    /**
     * Static, so it is shared by every caller; it is set only through getInstance(Context) and
     * read by get(key, namespace).
     */
    private static Context context;
    private static Settings instance = null;
    /**
     * Set on the main thread by DownloadLogoTask when a download finishes; null until then, and
     * null again when a download fails.
     */
    public static Bitmap mUserLogoBitmap = null;
    public static String mUserLogoUrl = null;

    private SharedPreferences sharedPreferences;
    /**
     * Fallback age bounds used when the stored properties lack an age entry.
     */
    private int AGE_MIN_DEFAULT = 18;
    private int AGE_MAX_DEFAULT = 80;

    public String userName = "";
    /**
     * Parsed maps held in memory: get(key, namespace) stores whole namespace maps here, while
     * set(String, Map) stores each value under its own setting name.
     */
    Map<String, Map<String, Object>> cache = new HashMap<>();

    /**
     * Lazily creates the one shared instance; synchronized so two threads can't each build one.
     */
    public static synchronized Settings getInstance() {
        if (Settings.instance == null) {
            Settings.instance = new Settings();
        }

        return Settings.instance;
    }

    /**
     * Stores the context before returning the instance, so call this form before get(key,
     * namespace), which needs it. This method is not synchronized, so the last caller's context is
     * the one kept.
     */
    public static Settings getInstance(Context newContext) {

        context = newContext;

        return Settings.getInstance();
    }

    /**
     * For each name from Key.getAll that is present in the map, a value whose string form is
     * "false" calls the matching clearX method, and any other value calls saveX with that value as
     * its only argument. Names missing from the map are left untouched, and a failed reflective
     * lookup or call is logged and reported to Firebase rather than thrown.
     */
    public void save(Map<String, Object> settings) {
        for (String key : Key.getAll()) {
            String[] chunks = key.split("_");
            String methodName = "";
            // Each chunk yields the name with its first letter upper-cased; the stored names hold
            // no underscore, so "userData" gives "UserData" and "l" gives "L", selecting
            // saveUserData or saveL.
            for (String chunk : chunks) {
                methodName = Character.toString(chunk.charAt(0)).toUpperCase() + chunk.substring(1);
            }

            if (settings.containsKey(key)) {
                if (String.valueOf(settings.get(key)).equals("false")) {
                    try {
                        Method method = Settings.class.getDeclaredMethod("clear" + methodName);
                        // Invokes the method on the shared instance, which is this same object
                        // once getInstance has run.
                        method.invoke(Settings.getInstance());
                    } catch (NoSuchMethodException e) {
                        Log.e("Settings", e.getMessage());
                        FirebaseCrash.report(e);
                    } catch (IllegalAccessException e) {
                        Log.e("Settings", e.getMessage());
                        FirebaseCrash.report(e);
                    } catch (InvocationTargetException e) {
                        Log.e("Settings", e.getMessage());
                        FirebaseCrash.report(e);
                    }
                } else {
                    try {
                        // Looked up with Map.class as the parameter type, so each target saveX
                        // must take a single Map; by erasure the generic Map parameters below all
                        // match.
                        Method method = Settings.class.getDeclaredMethod("save" + methodName, Map.class);
                        method.invoke(Settings.getInstance(), settings.get(key));
                    } catch (NoSuchMethodException e) {
                        Log.e("Settings", e.getMessage());
                        FirebaseCrash.report(e);
                    } catch (IllegalAccessException e) {
                        Log.e("Settings", e.getMessage());
                        FirebaseCrash.report(e);
                    } catch (InvocationTargetException e) {
                        // Logs the derived method name so the failing saveX can be identified; the
                        // underlying cause travels in the reported exception.
                        Log.e("Settings", methodName);
                        FirebaseCrash.report(e);
                    }
                }

            }
        }

    }

    /**
     * Reached from save under the name "l"; storage is handled by LanguagePages.
     */
    public void saveL(Map<String, String> langs) {
        LanguagePages.getInstance().set(langs);
    }

    public void clearL() {
        LanguagePages.getInstance().clear();
    }

    public Map<String, String> getL() {
        return LanguagePages.getInstance().get();
    }

    public void saveLanguage(Map<String, String> language) {
        Language.getInstance().set(language);
    }

    /**
     * Clears by setting an empty map rather than by calling a clear method on Language.
     */
    public void clearLanguage() {
        Language.getInstance().set(new HashMap<String, String>());
    }

    public Map<String, String> getLanguage() {
        return Language.getInstance().get();
    }

    public void saveLanguages(Map<String, Object> languages) {
        Languages.getInstance().set(languages);
    }

    public void clearLanguages() {
        Languages.getInstance().clear();
    }

    public Map<String, Object> getLanguages() {
        return Languages.getInstance().get();
    }

    public void saveModules(Map<String, Object> modules) {
        set(Key.MODULES, modules);
    }

    public void clearModules() {
        clear(Key.MODULES);
    }

    public Map<String, Object> getModules() {
        return get(Key.MODULES);
    }

    /**
     * Tells UserTypes to notify its observers after writing, since UserTypes.get reads its data
     * from these properties; clearProperties does the same.
     */
    public void saveProperties(Map<String, Object> properties) {
        set(Key.PROPERTIES, properties);
        UserTypes.getInstance().update();
    }

    public void clearProperties() {
        clear(Key.PROPERTIES);
        UserTypes.getInstance().update();
    }

    public Map<String, Object> getProperties() {
        return get(Key.PROPERTIES);
    }

    public void saveUserData(Map<String, Object> userData) {
        set(Key.USER_DATA, userData);
    }

    public void clearUserData() {
        clear(Key.USER_DATA);
    }

    public Map<String, Object> getUserData() {
        return get(Key.USER_DATA);
    }

    /**
     * Stored as a plain string, so the value bypasses the map cache.
     */
    public void saveFcmRegToken(String regToken) {
        set(Key.FCMTOKEN, regToken);
    }

    /**
     * Falls back to asking Firebase for a token when none is stored, and saves what it gets so
     * later calls read it from preferences. Any exception is swallowed, and the method then
     * returns null.
     */
    public String getFcmRegToken() {
        String regToken = getString(Key.FCMTOKEN);
        if (regToken == null || regToken.equals("")) {

            try {
                regToken = FirebaseInstanceId.getInstance().getToken();
                saveFcmRegToken(regToken);
            } catch (Exception exception) {
            }
        }
        return regToken;
    }

    public void savePushNotification(String pushNotifications) {
        set(Key.PUSH_NOTIFICATIONS, pushNotifications);
    }

    public String getPushNotification() {
        return getString(Key.PUSH_NOTIFICATIONS);
    }

    public void setPushMessages(String pushMessages) {
        set(Key.PUSH_MESSAGES, pushMessages);
    }

    public String getPushMessages() {
        return getString(Key.PUSH_MESSAGES);
    }

    public void setPushViewProfile(String pushViewProfile) {
        set(Key.PUSH_VIEW_PROFILE, pushViewProfile);
    }

    public String getPushViewProfile() {
        return getString(Key.PUSH_VIEW_PROFILE);
    }

    /**
     * A user counts as logged in only when stored user data exists and has at least one entry, so
     * clearUserData makes this check return false.
     */
    public static boolean isUserLogin() {
        Map<String, Object> userData = Settings.getInstance().getUserData();

        return (userData != null && !userData.isEmpty());
    }

    public int getAgeMin() {
        Map<String, Object> properties = getProperties();

        // Reads properties.age.min as a string and parses it, so {"age":{"min":"21"}} gives 21;
        // with no properties or no age entry the result is 18. A non-numeric min throws
        // NumberFormatException.
        return properties == null ? AGE_MIN_DEFAULT : (properties.get("age") == null ? AGE_MIN_DEFAULT : Integer.parseInt(((Map<String, String>) properties.get("age")).get("min")));
    }

    public int getAgeMax() {
        Map<String, Object> properties = getProperties();

        // Same lookup for "max", defaulting to 80.
        return properties == null ? AGE_MAX_DEFAULT : (properties.get("age") == null ? AGE_MAX_DEFAULT : Integer.parseInt(((Map<String, String>) properties.get("age")).get("max")));
    }

    /**
     * Reads from a separate preferences file named after the namespace, which must be one of the
     * Key.getAll names, or null is returned. The JSON string stored under key in that file is
     * parsed into a map and cached per namespace, and the entry for key inside that map is
     * returned. Later calls for the same namespace read the cached map whatever key they pass.
     */
    public Object get(String key, String namespace) {

        if (!Key.isValid(namespace)) {

            return null;
        }

        if (!cache.containsKey(namespace)) {

            Gson gson = new Gson();

            // Uses the static context, so getInstance(Context) must have been called first.
            SharedPreferences preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);

            // An empty map serves as the default value
            String defaultStr = "{}";

            // Retrieve our string from preferences, using the default as defined above
            String serializedHashMap = preferences.getString(key, defaultStr);
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();

            Map<String, Object> settings = gson.fromJson(serializedHashMap, type);

            cache.put(namespace, settings);
        }

        return cache.get(namespace).get(key);

    }

    /**
     * Opened lazily on first use through Base, then reused for every read and write.
     */
    private SharedPreferences getPrefs() {
        if (sharedPreferences == null)
            sharedPreferences = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private void set(String key, Map<String, Object> value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, new Gson().toJson(value));
        // apply writes asynchronously, so the value is visible in memory at once but may not yet
        // be on disk.
        editor.apply();
        // Here the cache is keyed by the setting name; get(String) below reads preferences
        // directly and does not consult the cache.
        cache.put(key, value);
    }

    /**
     * Plain string values skip JSON encoding and the cache.
     */
    private void set(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Removes the stored value, after which the matching getter returns null.
     */
    private void clear(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * A missing key yields "" and therefore null; otherwise Gson parses the JSON into a map, in
     * which JSON numbers become Double values.
     */
    private Map<String, Object> get(String key) {
        String result = getPrefs().getString(key, "");
        return result.isEmpty() ? null : (Map<String, Object>) new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    /**
     * Treats a missing and an empty stored string alike, returning null for both.
     */
    private String getString(String key) {
        String result = getPrefs().getString(key, "");
        if (result.isEmpty())
            result = null;
        return result;
    }

    /**
     * Only records the URL and notifies observers; no download is started here.
     */
    public void setUserLogo(String logoUrl) {
        mUserLogoUrl = logoUrl;

        setChanged();
        notifyObservers();
    }

    public void setUserName(String userName) {
        this.userName = userName;

        setChanged();
        notifyObservers();
    }

    /**
     * Downloads and decodes the logo off the main thread, then publishes it through the static
     * bitmap field and notifies the enclosing Settings' observers.
     */
    private class DownloadLogoTask extends AsyncTask<Void, Void, Bitmap> {
        String logoUrl;

        public DownloadLogoTask(String logoUrl) {
            this.logoUrl = logoUrl;
        }

        /**
         * Download logo
         */
        protected Bitmap doInBackground(Void... params) {
            Bitmap mIcon = null;
            // try-with-resources closes the stream even if decoding fails; any failure leaves
            // mIcon null.
            try (InputStream in = new java.net.URL(logoUrl).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
            return mIcon;
        }

        /**
         * Runs on the main thread, so observers are notified there; a null result still triggers a
         * notification.
         */
        protected void onPostExecute(Bitmap result) {
            mUserLogoBitmap = result;

            setChanged();
            notifyObservers();
        }
    }

    /**
     * String names that serve both as SharedPreferences keys and, in save, as the source of the
     * reflected method names.
     */
    public static class Key {
        public static final String L = "l";
        public static final String LANGUAGE = "language";
        public static final String LANGUAGES = "languages";
        public static final String USER_DATA = "userData";
        public static final String PROPERTIES = "properties";
        public static final String MODULES = "modules";
        public static final String FCMTOKEN = "registrationId";
        public static final String PUSH_NOTIFICATIONS = "pushNotifications";
        public static final String PUSH_MESSAGES = "pushMessages";
        public static final String PUSH_VIEW_PROFILE = "pushProfile";


        /**
         * Returns a fresh list of the six names that save handles; FCMTOKEN and the push keys are
         * absent, so save ignores them and isValid rejects them.
         */
        public static ArrayList<String> getAll() {
            return new ArrayList<String>() {{
                add(L);
                add(LANGUAGE);
                add(LANGUAGES);
                add(USER_DATA);
                add(PROPERTIES);
                add(MODULES);

            }};
        }

        /**
         * Linear scan of getAll; null or any name not in the list gives false.
         */
        public static boolean isValid(String key) {
            boolean result = false;

            for (String k : Key.getAll()) {
                if (k.equals(key)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
