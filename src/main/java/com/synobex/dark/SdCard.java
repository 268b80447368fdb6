/*
 * Static helpers store and read booleans, ints and strings in one private SharedPreferences file.
 * Each call opens the file by name, and each put commits before it returns.
 */
package com.synobex.dark;

import android.content.Context;
import android.content.SharedPreferences;

public class SdCard {
    /**
     * All helpers use this one file, so a key written with one type must be read back with the
     * same type.
     */
    private static final String name = "lyn_game";




    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit() writes the change before returning, so a get that follows sees the new value.
        editor.commit();
    }


    public static boolean getBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Missing keys read as false here, 0 in getInt and "" in getString, so an absent value
        // looks the same as a stored default.
        return preferences.getBoolean(key, false);
    }


    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }


    public static int getInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }


    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }


    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // An unset key gives "" and not null; this is what MyBroadcastReceiver receives for
        // serverId and nonce when they were never stored.
        return preferences.getString(key, "");
    }



}
