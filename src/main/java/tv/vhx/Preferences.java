package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class Preferences {

    public static final String DEFAULT_BASE_URL = "https://api.vhx.tv";

    private static final String KEY_BASE_URL = "base_url";

    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        return sharedPreferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public void setBaseUrl(String baseUrl) {
        sharedPreferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }
}
