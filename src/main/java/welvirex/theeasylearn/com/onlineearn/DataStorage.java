package welvirex.theeasylearn.com.onlineearn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's values in the shared preferences file of the given name. read takes a type:
 * 3 gives the stored String ("" when unset), 4 the stored boolean (false when unset).
 */
public class DataStorage {
    private SharedPreferences prefs;

    public DataStorage(String name, Context context) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void write(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void write(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Object read(String key, int type) {
        if (type == 4) {
            return prefs.getBoolean(key, false);
        }
        return prefs.getString(key, "");
    }
}
