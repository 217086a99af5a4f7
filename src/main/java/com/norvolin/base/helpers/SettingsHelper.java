/*
 * Gives process-wide access to settings kept through SettingsDAO and to the device's Android ID.
 * getSettings never returns null: when the DAO yields nothing, it logs an error and returns a new
 * empty JSONObject. save hands the object to the DAO to insert or update.
 */
package com.norvolin.base.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norvolin.base.utils.database.SettingsDAO;

import org.json.JSONObject;

public class SettingsHelper {
    private Context context;

    private SettingsDAO settingsDAO;
    private static volatile SettingsHelper instance;

    /**
     * The context from the first getInstance call is kept for the whole process and used for the
     * Android ID lookup.
     */
    private SettingsHelper(Context context) {
        settingsDAO = new SettingsDAO(context);
        this.context = context;
    }

    public static SettingsHelper getInstance(Context context){
        if (instance == null) {
            synchronized (SettingsHelper.class) {
                if (instance == null) {
                    instance = new SettingsHelper(context);
                }
            }
        }
        return instance;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public JSONObject getSettings() {
        JSONObject settings = settingsDAO.get();
        if (settings == null) {
            settings = new JSONObject();
            Log.e(getClass().getSimpleName(), "Could not read settings.");
        }
        return settings;
    }

    public void save(JSONObject jsonSettings) {
        settingsDAO.saveOrUpdate(jsonSettings);
    }
}
