/*
 * Hosts the settings headers and a connection fragment that acts as the View for
 * ConnectionPreferencesPresenter. The fragment builds a SettingsModelImpl over the default shared
 * preferences, creates the presenter, and calls initialize so the original base URL and language
 * are captured before any listener is bound. On pause it passes the credentials to the presenter
 * and asks it to check language and URL; the presenter answers through this fragment's View
 * methods, which revert the URL, show a toast or update the locale. The activity sets the shared
 * preference file name before fragments are created and accepts only the listed fragment classes.
 */
package com.norvolin.base.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.norvolin.base.R;
import com.norvolin.base.activities.AppCompatPreferenceActivity;
import com.norvolin.base.helpers.SettingsHelper;
import com.norvolin.base.utils.StringCipher;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * This is set in onCreate, before restored fragments are created, to the package name plus
     * "_preferences", which is the file name Android uses for default shared preferences.
     * Fragments therefore read the same file as getDefaultSharedPreferences.
     */
    private static String settingsPreferenceName = "";

    /**
     * Fragment containing preferences to handle network credentials.
     * (!) All logic should be handled in ConnectionPreferencesPresenter, do not store logic here. (!)
     */
    public static class ConnectionPreferencesFragment extends PreferenceFragment implements ConnectionPreferencesContract.View {

        /**
         * Static, so one presenter is shared by all instances; each onCreate replaces it, and
         * onPause calls whichever was set last.
         */
        private static ConnectionPreferencesContract.Presenter presenter;


        /*
            Implemented ConnectionPreferencesContract.View interface methods
         */

        @Override
        public void notifyUnsecureUrl(String preferenceValue, String newUrl) {
            // Revert back to safe URL
            EditTextPreference baseUrlPreference = (EditTextPreference) findPreference(getString(R.string.user_credentials_base_url_key));
            // Writes the previous URL back into the preference, replacing the rejected value.
            baseUrlPreference.setText(preferenceValue);

            // Notify user
            Toast.makeText(
                    this.getActivity(),
                    "Hylätään suojaamaton yhteysosoite: " + newUrl,
                    Toast.LENGTH_LONG
            ).show();
        }


        @Override
        public void enableBaseUrl() {
            // May be null when the preference is absent, which is why enabling is guarded below.
            EditTextPreference baseUrlEditTextPreference =
                    (EditTextPreference) getPreferenceManager().findPreference(getString(R.string.user_credentials_base_url_key)
                    );

            if (baseUrlEditTextPreference != null) {
                baseUrlEditTextPreference.setEnabled(true);
            }
        }


        @Override
        public void updateLocaleConfiguration(String locale) {
            // Reads the configuration from the base context but applies it through the activity's
            // resources.
            Configuration configuration = getActivity().getBaseContext().getResources().getConfiguration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(new Locale(locale));
            } else {
                configuration.locale = new Locale(locale);
            }
            getActivity().getResources().updateConfiguration(configuration, getActivity().getResources().getDisplayMetrics());
        }


        @Override
        public void notifyChangedUrl() {
            Toast.makeText(
                    this.getActivity(),
                    getString(R.string.app_restart_needed_due_to_changed_url),
                    Toast.LENGTH_LONG
            ).show();
        }

        // ------------------------------------------------------------------------

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be loaded before the findPreference calls below, which would
            // otherwise find nothing.
            addPreferencesFromResource(R.xml.pref_connection);
            setHasOptionsMenu(true);

            StringCipher stringCipher = new StringCipher(this.getActivity());
            SettingsModel model = new SettingsModelImpl(
                    PreferenceManager.getDefaultSharedPreferences(this.getActivity()),
                    SettingsHelper.getInstance(this.getActivity()),
                    getString(R.string.user_credentials_name_key),
                    getString(R.string.user_credentials_pswd_key),
                    getString(R.string.user_credentials_base_url_key),
                    getString(R.string.pref_locale),
                    getString(R.string.device_id_key),
                    stringCipher
            );

            // Declare the presenter
            ListPreference localePreference = (ListPreference) findPreference(getString(R.string.pref_locale));
            // initialize must come before binding, since it snapshots the URL and language that
            // onPause later compares.
            presenter = new ConnectionPreferencesPresenter(this, model);
            presenter.initialize();

            // Show device ID
            presenter.initDeviceIdPref(findPreference(getString(R.string.device_id_key)));

            // Setup listeners
            presenter.setPreferenceValueBindListener(settingsPreferenceName, findPreference(getString(R.string.user_credentials_name_key)), true, stringCipher);
            // Only the username is decrypted with the cipher; base URL and locale are read as
            // plain text.
            presenter.setPreferenceValueBindListener(settingsPreferenceName, findPreference(getString(R.string.user_credentials_base_url_key)), false, null);
            // Runs before binding so that, with no stored value, the FI entry is already selected
            // when the summary is filled.
            presenter.setDefaultLocale(localePreference);
            presenter.setPreferenceValueBindListener(settingsPreferenceName, localePreference, false, null);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home starts this activity's own class again instead of navigating up.
                startActivity(new Intent(getActivity(), getActivity().getClass()));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


        @Override
        public void onPause() {
            SecureEditTextPreference secureEditTextPreference = (SecureEditTextPreference) findPreference(getString(R.string.user_credentials_name_key));
            SecureEditTextPreference passwordPreference = (SecureEditTextPreference) findPreference(getString(R.string.user_credentials_pswd_key));

            // getText on both secure preferences returns decrypted text; the presenter applies the
            // pair only when neither is empty.
            presenter.activateCredentials(secureEditTextPreference.getText(), passwordPreference.getText());

            // Let the presenter check whether the user changed language or base URL
            presenter.checkChangedLanguage(((ListPreference)findPreference(getString(R.string.pref_locale))).getValue());
            // Called after the language check, with the URL as currently stored.
            presenter.checkChangedUrl(((EditTextPreference)findPreference(getString(R.string.user_credentials_base_url_key))).getText());

            super.onPause();
        }
    }


    /*
        Activity methods
     */

    /**
     * Checks whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the screen size bits; XLARGE and any larger size return true and enable the
        // multi-pane layout.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.settings_pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two class names may be loaded as fragments; any other name is rejected.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ConnectionPreferencesFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When the superclass does not handle Up, NavUtils.navigateUpFromSameTask(this) is called. Either way, Up is
            // reported as handled.
            boolean supportResult = super.onMenuItemSelected(featureId, item);
            // Falls back to NavUtils only when the superclass did not handle Up; either way Up is
            // reported as handled.
            if (!supportResult) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because restored fragments run their onCreate there and pass
        // this name to the presenter.
        settingsPreferenceName = getPackageName() + "_preferences";
        super.onCreate(savedInstanceState);
        setupActionBar();
    }




    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
