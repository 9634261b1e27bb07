/*
 * Wraps one private SharedPreferences file behind a lazily created instance that all callers
 * share, so they read and write the same store. Scalar values pass straight through. String maps
 * are turned into a JSON object on write and parsed back entry by entry on read. Writes use apply,
 * so they return before the disk write ends, but later reads see the new value at once.
 */
package com.lannevel.adx.sdk.tracker.report.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The SDK's key-value store, one preferences file per process. Maps are kept as JSON object
 * strings.
 */
public final class SharedPreferencesHelper {

    private static final String PREFS_NAME = "adx_sdk_prefs";

    private static volatile SharedPreferencesHelper instance;

    private final SharedPreferences prefs;

    private SharedPreferencesHelper(Context context) {
        // The application context is preferred so the long-lived instance does not hold an
        // Activity; the given context is the fallback when it has none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesHelper getInstance(Context context) {
        // Double-checked locking on the volatile field: only the first caller's context opens the
        // file, and contexts passed later are ignored.
        if (instance == null) {
            synchronized (SharedPreferencesHelper.class) {
                if (instance == null) {
                    instance = new SharedPreferencesHelper(context);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** The map stored under key; empty when absent or unreadable. */
    public HashMap<String, String> getHashMap(String key) {
        HashMap<String, String> map = new HashMap<>();
        // The default "" makes an absent key and a key stored by putHashMap(key, null) both give
        // an empty map.
        String json = prefs.getString(key, "");
        if (json == null || json.isEmpty()) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // optString turns non-string JSON values into text, so a stored number 5 reads
                // back as "5".
                map.put(k, object.optString(k));
            }
        } catch (Exception e) {
            // On a parse error the map filled so far is returned, which is empty when the JSON
            // text itself could not be parsed.
            BLogger.e("UAD_LOG", "getHashMap %s error:%s", key, e.getMessage());
        }
        return map;
    }

    /** listener is held weakly by the preferences; the caller keeps it. */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void putHashMap(String key, HashMap<String, String> map) {
        // A null map is stored as "", which getHashMap reads back as an empty map rather than
        // null.
        prefs.edit().putString(key, map == null ? "" : new JSONObject(map).toString()).apply();
    }
}
