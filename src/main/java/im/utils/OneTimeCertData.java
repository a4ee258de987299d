package im.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.ids.AppContextHolder;

/** The one-time client certificate (mutual TLS) that the configuration download hands out. */
public class OneTimeCertData {

    public static String kid;
    public static String share;
    public static String iv;
    public static String pass;
    public static String cert;
    public static String key;

    private static final String PREFS = "one_time_cert";

    /** Keeps the six fields in the app's private preferences. */
    public static void save() {
        SharedPreferences sp = AppContextHolder.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("kid", kid).putString("share", share).putString("iv", iv)
                .putString("pass", pass).putString("cert", cert).putString("key", key).apply();
    }
}
