package com.norvolin.base.settings;

/**
 * Supplies the stored values that the connection presenter takes snapshots of and shows.
 * importLegacySettings() is the only call that changes state.
 */
public interface SettingsModel {

    /**
     * Imports legacy settings if any are present.
     */
     void importLegacySettings();


    /**
     * Return device id
     * @return String deviceId
     */
    String getDeviceId();


    /**
     * Get current base URL
     * @return String base URL of the current application
     */
    String getBaseUrl();


    /**
     * Get current language setting
     * @return String current locale
     */
    String getLanguage();
}
