/*
 * Holds connection settings and the current CSRF token in memory, in one instance per process.
 * Settings live in a JSONObject under the keys username, password and baseurl. They are replaced
 * whole with setSettings or changed one key at a time, and every getter returns an empty string
 * for a missing key. The token starts as a placeholder and is overwritten from each response
 * passed to parseCsrfToken. getCsrfToken throws once a response carried no token.
 */
package com.norvolin.base.helpers;

import android.util.Log;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class NetworkSettingsHelper {

    private static volatile NetworkSettingsHelper instance;

    /**
     * These key strings match the ones SharedPrefSettingsHelper.getConnectionSettings writes, so
     * its output can be passed to setSettings.
     */
    private final String USERNAME = "username";
    private final String PASSWORD = "password";
    private final String BASE_URL = "baseurl";

    private JSONObject settings;
    private String csrfToken;

    private NetworkSettingsHelper() {
        settings = new JSONObject();
        // Placeholder so getCsrfToken does not throw before the first parseCsrfToken.
        csrfToken = "default";
    }

    public static NetworkSettingsHelper getInstance(){
        if (instance == null) {
            synchronized (NetworkSettingsHelper.class) {
                if (instance == null) {
                    instance = new NetworkSettingsHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Queries an embedded json object for settings values for particular keys.
     * @param key
     * @return setting corresponding to key or an empty string.
     */
    private String getSettingWithKey(String key) {
        try {
            // getString throws JSONException for a missing key, so an unset setting comes back as
            // an empty string and a log entry.
            return settings.getString(key);
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }

        return "";
    }

    private void putSettingWithKeyValue(String key, String value) {
        try {
            settings.put(key, value);
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }
    }

    private void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     *
     * @return baseurl, upgraded from "http:" to "https" if needed
     */
    public String getBaseUrl() {
        String settingWithKey = getSettingWithKey(BASE_URL);
        if (settingWithKey.startsWith("http:")) {
            settingWithKey = settingWithKey.replaceFirst("http", "https");
            setBaseUrl(settingWithKey);
        }
        return settingWithKey;
    }

    /**
     * Returns refreshed CSRF Token
     * @return the CSRF token
     * @throws NullPointerException when no CSRF-Token has been discovered at the last refresh operation
     */
    public String getCsrfToken() throws NullPointerException {
        if (csrfToken == null) {
            throw new NullPointerException("No CSRF token present.");
        }
        return csrfToken;
    }

    public String getPassword() {
        return getSettingWithKey(PASSWORD);
    }

    public JSONObject getSettings() {
        // Returns the live object, so a caller's changes to it show up in later getters.
        return settings;
    }

    public String getUsername() {
        return getSettingWithKey(USERNAME);
    }

    public boolean isEmpty() {
        return settings.length() == 0;
    }

    public void parseCsrfToken(Response<ResponseBody> response) throws NullPointerException {
        String csrfToken = response.headers().get("X-CSRF-TOKEN");
        // A missing or blank header stores null, so the next getCsrfToken throws instead of
        // returning an older token.
        if(csrfToken == null || csrfToken.trim().isEmpty()) {
            csrfToken = null;
        }
        setCsrfToken(csrfToken);
    }

    public void setBaseUrl(String baseurl) {
        putSettingWithKeyValue(BASE_URL, baseurl);
    }

    public void setPassword(String password) {
        putSettingWithKeyValue(PASSWORD, password);
    }

    public void setSettings(JSONObject settings) {
        // Replaces the held object; later set calls write into this one.
        this.settings = settings;
    }

    public void setUsername(String username) {
        putSettingWithKeyValue(USERNAME, username);
    }
}
