/*
 * Reads app values from the default SharedPreferences, with keys taken from string resources.
 * getConnectionSettings builds a JSONObject from the username, password and base URL, using the
 * key names NetworkSettingsHelper reads, and decrypts the stored credentials with StringCipher. A
 * missing boolean reads as false and a missing string as an empty string.
 */
package com.norvolin.base.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvolin.base.R;
import com.norvolin.base.utils.StringCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefSettingsHelper {
    private static final String TAG     = SharedPrefSettingsHelper.class.getSimpleName();

    private Context context;

    public SharedPrefSettingsHelper(Context context) {
        this.context = context;
    }

    public boolean getBoolean(int resID) {
        String key = context.getString(resID);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

    public JSONObject getConnectionSettings() {

        JSONObject settings = new JSONObject();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String nameKey              = context.getString(R.string.user_credentials_name_key);
        String pswdKey              = context.getString(R.string.user_credentials_pswd_key);
        String baseUrlKey           = context.getString(R.string.user_credentials_base_url_key);
        String baseUrlDefaultValue  = context.getString(R.string.setting_base_url_default);

        String encryptedUsername    = sharedPreferences.getString(nameKey, "");
        String encryptedPassword    = sharedPreferences.getString(pswdKey, "");
        // The base URL falls back to the resource default when never set; the credentials fall
        // back to empty strings.
        String baseUrl              = sharedPreferences.getString(baseUrlKey, baseUrlDefaultValue);

        // Decryption is skipped for empty values, so an unset credential stays empty; each
        // non-empty value gets its own StringCipher.
        String username             = encryptedUsername.isEmpty() ? "" : new StringCipher(context).decryptString(encryptedUsername);
        String password             = encryptedPassword.isEmpty() ? "" : new StringCipher(context).decryptString(encryptedPassword);

        try {
            settings.put("username", username);
            settings.put("password", password);
            settings.put("baseurl", baseUrl);
            return settings;
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Could not read SharedPreferences settings.");
            return new JSONObject();
        }
    }

    public String getString(int resID) {
        String key = context.getString(resID);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, "");
    }
}
