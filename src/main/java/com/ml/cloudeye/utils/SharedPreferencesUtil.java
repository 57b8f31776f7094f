/*
 * Keeps settings as strings in a single private preferences file named cloudeye. Both put and the
 * map writer store text, so every reader gets a String back, and get's default must be a String or
 * null. Writes use apply, which updates the in-memory copy at once and saves to disk later.
 */
package com.ml.cloudeye.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.ml.cloudeye.application.CloudEyeAPP;

import java.util.HashMap;

public class SharedPreferencesUtil {
    public static final String FILE_NAME = "cloudeye";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        // String.valueOf turns any value into text, so true becomes "true" and a null value
        // becomes "null".
        prefs(context).edit().putString(key, String.valueOf(value)).apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        // The default is cast to String, so passing an Integer or Boolean default throws
        // ClassCastException.
        return prefs(context).getString(key, (String) defaultValue);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    /** A string map kept as JSON under key in the application's preferences; null if none. */
    public static HashMap<String, String> getMapData(String key) {
        // When the key is absent the stored text is null, and Gson then returns null rather than
        // an empty map.
        return CloudEyeAPP.gson.fromJson(prefs(CloudEyeAPP.getInstance()).getString(key, null),
                new TypeToken<HashMap<String, String>>() {
                }.getType());
    }

    public static void putHashMapData(String key, HashMap<String, String> map) {
        prefs(CloudEyeAPP.getInstance()).edit().putString(key, CloudEyeAPP.gson.toJson(map)).apply();
    }
}
