package com.norvolin.base.settings;

import android.content.SharedPreferences;
import android.util.Log;

import com.norvolin.base.helpers.SettingsHelper;
import com.norvolin.base.utils.StringCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsModelImpl implements SettingsModel {

    private static final String TAG = SettingsModelImpl.class.getSimpleName();

    private SharedPreferences sharedPreferences;
    private SettingsHelper settingsHelper;
    private String userNameKey;
    private String userPswdKey;
    private String baseUrlKey;
    private String appLocaleKey;
    private String deviceIdKey;
    private StringCipher stringCipher;

    public SettingsModelImpl(final SharedPreferences sharedPreferences,
                             final SettingsHelper settingsHelper,
                             final String userNameKey,
                             final String userPswdKey,
                             final String baseUrlKey,
                             final String appLocaleKey,
                             final String deviceIdKey,
                             final StringCipher stringCipher) {

        this.sharedPreferences = sharedPreferences;
        this.settingsHelper = settingsHelper;
        this.userNameKey = userNameKey;
        this.userPswdKey = userPswdKey;
        this.baseUrlKey = baseUrlKey;
        this.appLocaleKey = appLocaleKey;
        this.deviceIdKey = deviceIdKey;
        this.stringCipher = stringCipher;
    }

    private String getDefaultLocale() {
        return "FI"; // Default locale
    }

    @Override
    public String getBaseUrl() {
        return sharedPreferences.getString(baseUrlKey, "");
    }

    @Override
    public String getDeviceId() {
        return settingsHelper.getDeviceId();
    }

    @Override
    public String getLanguage() {
        String locale = sharedPreferences.getString(appLocaleKey, "");
        // If the locale fetched from the SharedPreferences is an empty string
        // (nothing has been set explicitly from the UI), the default locale is used
        return locale.isEmpty() ? getDefaultLocale() : locale;
    }

    @Override
    public void importLegacySettings() {

        String user = sharedPreferences.getString(userNameKey, "");
        String pswd = sharedPreferences.getString(userPswdKey, "");

        // If both the username and the password have been set in the new SharedPreferences,
        // we just continue without touching the settings.
        // If the username has been set, but not the password, or vice versa, something
        // is definitely wrong and we will import the previous values for both, just to be safe.

        String userName = user.isEmpty() ? "" : stringCipher.decryptString(user);
        String password = pswd.isEmpty() ? "" : stringCipher.decryptString(pswd);

        if (userName.isEmpty() || password.isEmpty()) {

            JSONObject legacySettings = settingsHelper.getSettings();

            try {
                String legacyUserName = legacySettings.getString("username");
                String legacyPassword = legacySettings.getString("password");

                String legacyUrl = legacySettings.getString("baseurl");

                if (legacyUserName != null && !legacyUserName.isEmpty()) {
                    userName = stringCipher.encryptString(legacyUserName);
                } else {
                    userName = "";
                }

                if (legacyPassword != null && !legacyPassword.isEmpty()) {
                    password = stringCipher.encryptString(legacyPassword);
                } else {
                    password = "";
                }

                sharedPreferences.edit().putString(userNameKey, userName).apply();
                sharedPreferences.edit().putString(userPswdKey, password).apply();

                if (legacyUrl.startsWith("http:")) {
                    legacyUrl = legacyUrl.replaceFirst("http", "https");
                }

                sharedPreferences.edit().putString(baseUrlKey, legacyUrl).apply();

            } catch (JSONException e) {
                Log.e(TAG, "Can't fetch legacy settings from the DB");
            }
        }
    }
}
