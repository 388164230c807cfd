/*
 * Keeps settings in one private preferences file; get and put pick the platform's typed getter or
 * setter from the runtime type of the default or the value. A key must be read with a default of
 * the type it was written with, as the platform getters throw ClassCastException on a mismatch.
 */
package com.ralvelix.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, read and written by the value's type. A null context reads the
 * default and writes nothing.
 */
public class PreferenceHelper {
    private static final String NAME = "config";

    /**
     * Goes through the application context, so an activity or any other context reaches the same
     * file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = preferences(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other type, such as Double or null, reads as a string: get(ctx, "k", 2.5) returns
        // the stored text or "2.5", never a Double.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void put(Context context, String key, Object value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value stores a null string, which the platform treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }
}
