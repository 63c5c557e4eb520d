/*
 * Keeps the login, an id counter and the update times in static fields backed by the
 * frogspotter_pref SharedPreferences file. init must run before any other call. It stores the
 * Context that every writer, getCacheDirPath and getDeviceCategory use, and loads the saved
 * values. Each writer saves with a synchronous commit and mirrors the value in its field, so
 * getters read memory only. The recording flag lives only in memory and is reset to false by init.
 */
package au.com.garrolia.frogspotter;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {
    private static Context context;

    private static String apiKey;
    private static String user;
    private static String email;
    private static int nextId;
    private static long lastUpdate;
    private static long siteUpdate;
    private static long speciesUpdate;
    private static boolean recordingInProgress;

    public static void init(Context context) {
        AppPrefs.context = context;
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        // The login fields load only when an api_key was saved; otherwise they stay null.
        if (prefs.contains("api_key")) {
            apiKey = prefs.getString("api_key", "");
            user = prefs.getString("user", "");
            email = prefs.getString("email", "");
        }
        // On a fresh install ids start at 800,000,000 and takeNextId hands them out upward from
        // there.
        nextId = prefs.getInt("next_id", 800_000_000);
        lastUpdate = prefs.getLong("last_update", 0);
        siteUpdate = prefs.getLong("site_update", 0);
        speciesUpdate = prefs.getLong("species_update", 0);
        prefs.getLong("survey_update", 0);
        recordingInProgress = false;
    }

    /**
     * A null key (never logged in, or after logout) and an empty key both count as logged out.
     */
    public static boolean isLoggedIn() {
        return  apiKey != null && !apiKey.isEmpty();
    }

    public static void saveLogin(String apiKey, String user, String email) {
        AppPrefs.apiKey = apiKey;
        AppPrefs.user = user;
        AppPrefs.email = email;
        SharedPreferences prefs = context.getSharedPreferences(
                "frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit()
            .putString("api_key", apiKey)
            .putString("user", user)
            .putString("email", email)
            .commit();
    }

    public static void logout() {
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit()
                .remove("api_key")
                .remove("user")
                .remove("email")
                .commit();
        AppPrefs.apiKey = null;
        AppPrefs.user = null;
        AppPrefs.email = null;
    }

    /**
     * Returns the current id and commits the next one before returning, so a restart does not hand
     * the same id out again. For example, 800000000 is returned and 800000001 is saved.
     */
    public static int takeNextId() {
        int id = AppPrefs.nextId;
        AppPrefs.nextId += 1;
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit().putInt("next_id", AppPrefs.nextId).commit();
        return id;
    }

    /**
     * Times are in seconds. needsFullUpdate stays true until this has run once.
     */
    public static void markLastUpdated() {
        long now = Utils.currentTimeSeconds();
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit().putLong("last_update", now).commit();
        AppPrefs.lastUpdate = now;
    }

    public static void markSpeciesUpdated() {
        long now = Utils.currentTimeSeconds();
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit().putLong("species_update", now).commit();
        AppPrefs.speciesUpdate = now;
    }

    /**
     * Only the stored survey_update value changes; no field holds a copy of it.
     */
    public static void markSurveyUpdated() {
        long now = Utils.currentTimeSeconds();
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit().putLong("survey_update", now).commit();
    }

    public static void markSiteUpdated() {
        long now = Utils.currentTimeSeconds();
        SharedPreferences prefs = context.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE);
        prefs.edit().putLong("site_update", now).commit();
        AppPrefs.siteUpdate = now;
    }

    /**
     * True for the default 0, i.e. until markLastUpdated has been called.
     */
    public static boolean needsFullUpdate() {
        return lastUpdate <= 0;
    }

    public static long getSiteUpdate() {
        return siteUpdate;
    }

    public static long getSpeciesUpdate() {
        return speciesUpdate;
    }

    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getUser() {
        return user;
    }

    public static String getEmail() {
        return email;
    }

    public static boolean isRecordingInProgress() {
        return recordingInProgress;
    }

    public static void setRecordingInProgress(boolean value) {
        recordingInProgress = value;
    }

    public static String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * R.bool.isTablet is a resource value, so the category follows the device's resource
     * configuration.
     */
    public static String getDeviceCategory() {
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        if(isTablet)
            return "Tablet";
        else
            return "Mobile";
    }
}
