package am.dyn.mic.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static read and write over the app's SharedPreferences; AppController calls init once at start.
 */
public class SharedPreferencesManager {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
