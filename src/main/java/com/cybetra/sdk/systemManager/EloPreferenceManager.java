/*
 * Stores and reads string and boolean values in Android SharedPreferences, with each instance
 * bound to one preferences file name fixed when it is built. Two instances exist: getInstance uses
 * the file "ELO" and getEloLocalPrefManager uses "localPref", each created on its first call and
 * then returned again. Every save or get looks up the preferences file again through the Context
 * the caller passes, so no Context is kept between calls.
 */
package com.cybetra.sdk.systemManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class EloPreferenceManager {
    /**
     * These key names are not used by any method here; callers pass them in as the key argument of
     * save and get.
     */
    public static final String KEY_BRANDING_REV = "BRANDING_REV";
    public static final String KEY_BRANDING_DATA = "BRANDING_DATA";
    public static final String KEY_ELO_VIEW_STATUS = "ELO_VIEW_STATUS";
    public static final String KEY_ELO_NETWORK_CONF = "ELO_NETWORK_CONF";
    public static final String KEY_ELO_NETWORK_STATUS = "ELO_NETWORK_STATUS";
    public static final String KEY_EST_CONFIG_VAL = "EST_CONFIG_VAL";
    public static final String KEY_SETTING_REBOOT_TIMER = "SETTING_REBOOT_TIMER";
    public static final String KEY_EST_CONFIG_REVISION = "EST_CONFIG_REVISION";
    public static final String KEY_DEVICE_LAUNCH_MODE = "DEVICE_LAUNCH_MODE";
    public static final String KEY_NETWORK_DISRUPTION = "isNetworkDisruption";

    public static final String PREF_LAUNCHER = "LAUNCHERAPP";
    public static final String KEY_OTA_STATUS = "OTA_STATUS";

    /**
     * SharedPreferences file name used by every read and write of this instance; the same key
     * stored through the two instances lives in two separate files.
     */
    private final String prefName;
    private static EloPreferenceManager eloInstance = null;
    private static EloPreferenceManager eloLocalPrefInstance = null;
    private static String TAG = "EloPreferenceManager";

    private EloPreferenceManager(String name) {
        prefName = name;
    }

    public static EloPreferenceManager getEloLocalPrefManager() {
        if ( null == eloLocalPrefInstance) {
            eloLocalPrefInstance = new EloPreferenceManager("localPref");
        }

        return eloLocalPrefInstance;
    }

    public static EloPreferenceManager getInstance() {
        if ( null == eloInstance) {
            eloInstance = new EloPreferenceManager("ELO");
        }
        return eloInstance;
    }

    /**
     * Returns without writing when the context is null or the key is null or empty; a failed
     * commit is only logged, so the caller cannot detect it.
     */
    public void save(Context context, String key, String value) {
        if (context == null) return;
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Key should not be empty.");
            return;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and reports success, so the value is stored before this
            // method returns.
            if (!editor.commit()) {
                Log.d(TAG, "Failed to save preference");
            }
        } catch (AssertionError err) {
            Log.e(TAG, "Failed to save preference: " + err);
        }
    }

    /**
     * A null context or empty key yields "" rather than defvalue, so get(null, "X", "n") returns
     * "" and not "n".
     */
    public String get(Context context, String key,String defvalue) {
        if (context == null) return "";
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Key should not be empty.");
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // getString throws ClassCastException if this key was stored as a boolean through
        // save(Context, String, boolean).
        return preferences.getString(key,defvalue);
    }

    /**
     * Returns false on a null context, an empty key, a failed commit or a caught AssertionError,
     * and true only when commit succeeds.
     */
    public boolean save(Context context, String key, boolean value) {
        if (context == null) return false;
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Key should not be empty.");
            return false;
        }
        boolean isSuccess = false;
        try {
            SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            isSuccess = editor.commit();
            if (!isSuccess) {
                Log.e(TAG, "Failed to save preference");
            }
        } catch (AssertionError err) {
            Log.e(TAG, "Failed to save preference: " + err);
        }
        return isSuccess;
    }
}
