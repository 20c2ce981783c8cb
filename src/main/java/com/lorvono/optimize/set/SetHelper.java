/*
 * Reads typed values from, and writes one flag to, a single private SharedPreferences file named
 * by Preferences, so every getter and setter here shares that one store. The Wi-Fi auto flag
 * defaults to false, so it reads as false until setWifiAuto first writes it.
 */
package com.lorvono.optimize.set;

import android.content.Context;
import android.content.SharedPreferences;

public class SetHelper {

    public static final String Preferences = "preferences";

    public static Boolean getSettingBoolean(Context ctx, String key, boolean def) {
        SharedPreferences prefer = ctx.getSharedPreferences(Preferences, Context.MODE_PRIVATE);
        return prefer.getBoolean(key, def);
    }

    public static String getSettingString(Context ctx, String key, String def) {
        SharedPreferences prefer = ctx.getSharedPreferences(Preferences, Context.MODE_PRIVATE);
        return prefer.getString(key, def);
    }

    public static int getSettingInt(Context context, String key, int def) {
        SharedPreferences prefer = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE);
        return prefer.getInt(key, def);
    }

    public static boolean getSettingWifiAuto(Context ctx) {
        return getSettingBoolean(ctx, "wifi_auto", false);
    }

    public static void setWifiAuto(Context ctx, boolean b) {
        SharedPreferences prefer = ctx.getSharedPreferences(Preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putBoolean("wifi_auto", b);
        // commit writes synchronously, so a read made right after this call already sees the new
        // value.
        editor.commit();
    }

}
