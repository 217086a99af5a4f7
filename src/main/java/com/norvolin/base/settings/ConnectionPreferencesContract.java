package com.norvolin.base.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.norvolin.base.utils.StringCipher;

/**
 * Pairs the presenter and the view of the connection preferences screen. The presenter makes the
 * checks, and the view only applies their results to preferences, the locale and toasts.
 */
public interface ConnectionPreferencesContract {

    /**
     * Presenter interface dictates the actions
     * available to communicate with the Model component.
     *
     */
    public interface Presenter {

        /**
         * Initializes MVP pattern elements. This method should be run first to bind model and view
         */
        void initialize();


        /**
         * Set default locale (language) if not set
         * @param localePreference
         */
        void setDefaultLocale(ListPreference localePreference);


        /**
         * Service for settings value checker and summary viewer
         * @param sharedPreferenceName
         * @param preference
         * @param isPrivateMode
         * @param stringCipher
         */
        void setPreferenceValueBindListener(String sharedPreferenceName, Preference preference, boolean isPrivateMode, StringCipher stringCipher);

        /**
         * Initialize device id preference
         * @param preference
         */
        void initDeviceIdPref(Preference preference);

        /**
         * Service for intent to change locale
         * @param preferenceValue
         */
        void checkChangedLanguage(String preferenceValue);


        /**
         * Service to check is URL changed
         * @param preferenceValue
         */
        void checkChangedUrl(String preferenceValue);

        /**
         * Pushes the given credentials into the network settings helper. The presenter does
         * nothing when either value is empty, so blank fields never replace values already held
         * there.
         */
        void activateCredentials(String username, String password);
    }


    /**
     * View interface dictates functions to communicate with Android system.
     *
     */
    public interface View {

        /**
         * Enable base URL preference
         */
        void enableBaseUrl();

        /**
         * Update locale configurations
         * @param locale
         */
        void updateLocaleConfiguration(String locale);

        /**
         * Reject an unsecured URL and restore the previous one
         * @param preferenceValue
         * @param newUrl
         */
        void notifyUnsecureUrl(String preferenceValue, String newUrl);

        /**
         * Notify user of changed URL
         */
        void notifyChangedUrl();
    }
}
