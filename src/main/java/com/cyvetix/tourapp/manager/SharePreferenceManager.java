/*
 * Static wrapper around a single SharedPreferences file. init must run first, and the application
 * does this in onCreate. Until then every put, remove and clear does nothing and get returns null.
 * Writes go through apply, so they are queued and not yet on disk when the call returns.
 */
package com.cyvetix.tourapp.manager;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * SharePreference
 */

public class SharePreferenceManager {
    private static SharedPreferences mSharePreferences;

    public static void init(String spName, Context context) {
        mSharePreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /**
     * The runtime type of obj picks the typed setter. Any other type, such as a Double 1.5, is
     * stored as the string "1.5" and must be read back with a String default. obj must not be
     * null, because the last branch calls toString on it.
     */
    public static void put(String key, Object obj) {
        if (mSharePreferences != null) {
            SharedPreferences.Editor editor = mSharePreferences.edit();
            if (obj instanceof String) {
                editor.putString(key, (String) obj);
            } else if (obj instanceof Integer) {
                editor.putInt(key, (Integer) obj);
            } else if (obj instanceof Boolean) {
                editor.putBoolean(key, (Boolean) obj);
            } else if (obj instanceof Float) {
                editor.putFloat(key, (Float) obj);
            } else if (obj instanceof Long) {
                editor.putLong(key, (Long) obj);
            } else {
                editor.putString(key, obj.toString());
            }
            editor.apply();
        }
    }

    /**
     * The default's runtime type chooses the getter, so get("k", 0) returns an Integer. A default
     * of any other type, including null, returns null without reading. A stored value whose type
     * differs from the default's makes the typed getter throw ClassCastException.
     */
    public static Object get(String key, Object obj) {
        if (mSharePreferences != null) {
            if (obj instanceof String) {
                return mSharePreferences.getString(key, (String) obj);
            } else if (obj instanceof Integer) {
                return mSharePreferences.getInt(key, (Integer) obj);
            } else if (obj instanceof Boolean) {
                return mSharePreferences.getBoolean(key, (Boolean) obj);
            } else if (obj instanceof Float) {
                return mSharePreferences.getFloat(key, (Float) obj);
            } else if (obj instanceof Long) {
                return mSharePreferences.getLong(key, (Long) obj);
            }
        }
        return null;
    }

    public static void remove(String key) {
        if (mSharePreferences != null) {
            SharedPreferences.Editor editor = mSharePreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public static void clear() {
        if (mSharePreferences != null) {
            SharedPreferences.Editor editor = mSharePreferences.edit();
            editor.clear();
            editor.apply();
        }
    }
}
