/*
 * Static wrapper over one private preferences file. init must run first, as BaseApplication does,
 * or every other method fails on the null store. Writes use commit, so each write is synchronous
 * and is stored before the call returns.
 */
package com.evlatro.fun.hymi.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("hymi", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static void commitString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public static void commitBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public static void removeKey(String key) {
        sp.edit().remove(key).commit();
    }

    public static void removeAll() {
        sp.edit().clear().commit();
    }
}
