package com.norvolin.base.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.utils.StringCipher;

public class ConnectionPreferencesPresenter implements ConnectionPreferencesContract.Presenter {

    /*
        Statics
     */
    public static int BASE_URL_ENABLING_CLICKS = 7;
    /**
     * These fields are static, so every presenter instance shares them. initialize() resets the
     * counter and takes new snapshots, and each constructor call replaces settingsView.
     */
    private static int clickCounter = 0;
    private static String originalLanguage = "";
    private static String originalURL = "";

    /**
     * Static click listener for device id preference. Calculates clicks and
     * acts when needed amount of clicks reached.
     * (Enables base URL changing preference)
     */
    private static Preference.OnPreferenceClickListener baseUrlClickWatch =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The counter is not reset when it reaches the threshold. Enabling happens
                    // only on the exact matching click (the seventh by default), and later clicks
                    // do nothing until initialize() runs again.
                    clickCounter++;

                    // Enable base URL changing if clicked enough
                    if (clickCounter == BASE_URL_ENABLING_CLICKS) {
                        settingsView.enableBaseUrl();
                    }

                    // Returning false marks the click as not handled, so the preference's own
                    // click handling still runs.
                    return false;
                }
            };


    /*
        Utility fields
     */
    private static ConnectionPreferencesContract.View settingsView;
    private SettingsModel settingsModel;


    /**
     * Constructor
     * @param connectionPreferencesView
     * @param settingsModel
     */
    public ConnectionPreferencesPresenter(ConnectionPreferencesContract.View connectionPreferencesView,
                                          SettingsModel settingsModel)
    {
        // This writes the static view field, so the click listener and the checks always talk to
        // the view of the most recently created presenter.
        this.settingsView = connectionPreferencesView;
        this.settingsModel = settingsModel;
    }

    @Override
    public void initDeviceIdPref(Preference deviceIdPreference) {
        deviceIdPreference.setSummary(this.settingsModel.getDeviceId());
        deviceIdPreference.setOnPreferenceClickListener(baseUrlClickWatch);
    }

    @Override
    public void initialize() {
        // The snapshots are taken before importLegacySettings(), so later URL and language checks
        // compare against the values from before the import.
        originalURL = this.settingsModel.getBaseUrl();
        originalLanguage = this.settingsModel.getLanguage();
        clickCounter = 0;
        this.settingsModel.importLegacySettings();
    }


    @Override
    public void setDefaultLocale(ListPreference localePreference) {
        // If default locale is not set, attach Finnish to it
        if (localePreference.getValue() == null) {
            // This applies only when no value is stored. If no entry value equals "FI" exactly
            // (the match is case-sensitive), the preference stays unset.
            CharSequence[] localeValues = localePreference.getEntryValues();
            int index = 0;

            for (CharSequence locale : localeValues) {
                if (locale.toString().equals("FI")) {
                    localePreference.setValueIndex(index);
                    break;
                }

                index++;
            }
        }
    }


    @Override
    public void setPreferenceValueBindListener(String sharedPreferenceName, Preference preference, boolean isPrivateMode, StringCipher stringCipher) {
        preference.setOnPreferenceChangeListener(preferenceValueBindListener);

        // Grab the shared prefs with default mode and insert the previous(for this "fragment") data
        SharedPreferences sharedPreferences = preference.getContext().getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
        // A missing key reads as "", and empty values are skipped, so such preferences get no
        // initial summary.
        String value = sharedPreferences.getString(preference.getKey(), "");

        if (value.length() > 0) {
            if (isPrivateMode) {
                if (stringCipher != null) {
                    // A value is decrypted only in private mode and only when a cipher is given.
                    // Otherwise the summary shows the value as stored.
                    value = stringCipher.decryptString(value);
                }
            }

            // The listener is called directly to set the initial summary. The stored value is not
            // written again.
            preferenceValueBindListener.onPreferenceChange(preference, value);
        }
    }



    @Override
    public void checkChangedLanguage(String preferenceValue) {
        // Language changed, change the locale configuration
        if (!originalLanguage.equals(preferenceValue)) {
            settingsView.updateLocaleConfiguration(preferenceValue);
        }
    }

    @Override
    public void checkChangedUrl(String preferenceValue) {
        // Base URL changed, user needs to restart application
        if (!originalURL.equals(preferenceValue)) {
            // Make sure no unsecure URLs are saved to device
            if (!preferenceValue.startsWith("https")) {
                settingsView.notifyUnsecureUrl(originalURL, preferenceValue);
            } else {
                settingsView.notifyChangedUrl();
            }
        }
    }

    @Override
    public void activateCredentials(String username, String password) {
        NetworkSettingsHelper networkSettingsHelper = NetworkSettingsHelper.getInstance();
        if (!username.isEmpty() && !password.isEmpty()) {
            networkSettingsHelper.setUsername(username);
            networkSettingsHelper.setPassword(password);
        }
    }

    /**
     * Private methods
     */
    private static Preference.OnPreferenceChangeListener preferenceValueBindListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            setPreferenceSummary(preference, value);
            // Returning true lets the preference persist the new value.
            return true;
        }
    };

    private static void setPreferenceSummary(Preference preference, Object value) {
        CharSequence summary = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(value.toString());
            // A value that is not among the entry values gives a null summary, which clears the
            // shown text.
            summary = (index >= 0
                    ? listPreference.getEntries()[index]
                    : null);
        }

        // Set the summary to reflect the new value.
        preference.setSummary(summary);
    }
}
