package com.lannevel.union.sdk.utils;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Turns a network's reward extras into JSON for the reports.
 */
public class JsonUtils {

    /** The bundle's entries as a JSON object string; "" for a null bundle. */
    public static String getJson(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        return toJson(bundle).toString();
    }

    private static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                json.put(key, value instanceof Bundle ? toJson((Bundle) value) : JSONObject.wrap(value));
            } catch (Exception ignored) {
            }
        }
        return json;
    }
}
