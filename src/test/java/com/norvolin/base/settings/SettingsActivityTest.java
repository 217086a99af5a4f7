/*
 * Drives SettingsActivity the way a user reaches it. open() starts LoginActivity, taps its
 * settings menu item, starts SettingsActivity from the resulting intent and clicks the first
 * header to show the connection PreferenceFragment. The click and enter helpers then work on that
 * fragment through its list rows and edit dialogs. setUp installs the key store provider and
 * clears NetworkSettingsHelper with an empty JSON object before opening, and tearDown removes the
 * provider. Tests cover encrypted credential storage, unlocking the base URL by tapping the device
 * id, URL validation, restoring in a new process and language choice.
 */
package com.norvolin.base.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvolin.base.R;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.utils.StringCipher;
import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<SettingsActivity> controller;
    /**
     * Refreshed by open() and after recreate, since each activity instance has its own fragment.
     */
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        NetworkSettingsHelper.getInstance().setSettings(new JSONObject());
        open();
    }

    /** Creates the PIN screen and opens the connection preferences from it; returns the PIN screen. */
    private LoginActivity open() {
        // The PIN screen's menu opens the settings: a header list whose header opens the
        // connection preferences.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A first launch starts the settings on its own, so that intent is discarded and the next
        // one read comes from the menu tap.
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).clickMenuItem(R.id.secured_settings);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Position 0 of the header list opens the connection preferences.
        controller.get().getListView().performItemClick(null, 0, 0);
        // Lets the fragment transaction run before getFragments is read.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
        return login;
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void credentialsAreStoredEncryptedAndHandedOnLeavingAndDeviceIdTapsEnableUrl() {
        // Finnish is chosen when no language is stored.
        assertEquals("FI", ((ListPreference) fragment.findPreference(key(R.string.pref_locale))).getValue());
        enter(R.string.user_credentials_name_key, "counter");
        enter(R.string.user_credentials_pswd_key, "secret");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        String storedName = prefs.getString(key(R.string.user_credentials_name_key), "");
        String storedPassword = prefs.getString(key(R.string.user_credentials_pswd_key), "");
        // The stored value is not the plain text, yet a new StringCipher on the same context
        // decrypts it back.
        assertNotEquals("counter", storedName);
        StringCipher cipher = new StringCipher(controller.get());
        assertEquals("counter", cipher.decryptString(storedName));
        assertEquals("secret", cipher.decryptString(storedPassword));
        // Opened again, the edit dialog shows the decrypted name.
        click(R.string.user_credentials_name_key);
        EditTextPreference name = (EditTextPreference) fragment.findPreference(key(R.string.user_credentials_name_key));
        assertEquals("counter", name.getEditText().getText().toString());
        name.getDialog().dismiss();

        EditTextPreference baseUrl = (EditTextPreference) fragment.findPreference(key(R.string.user_credentials_base_url_key));
        // Six taps on the device id leave the base URL disabled and the seventh enables it; the
        // URL test taps seven times for this reason.
        for (int i = 0; i < 6; i++) {
            click(R.string.device_id_key);
        }
        assertFalse(baseUrl.isEnabled());
        click(R.string.device_id_key);
        assertTrue(baseUrl.isEnabled());

        // Pausing hands the decrypted name and password to NetworkSettingsHelper.
        controller.pause();
        assertEquals("counter", NetworkSettingsHelper.getInstance().getUsername());
        assertEquals("secret", NetworkSettingsHelper.getInstance().getPassword());
    }

    @Test
    public void screenRestoredInANewProcessShowsTheStoredName() {
        enter(R.string.user_credentials_name_key, "counter");
        // The host's part: a new process starts with the statics unset, then restores the screen.
        ReflectionHelpers.setStaticField(SettingsActivity.class, "settingsPreferenceName", "");
        // recreate builds a new activity, so the fragment is looked up again below.
        controller.recreate();

        fragment = (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
        // The summary shows the decrypted name even though the static preference name was emptied.
        assertEquals("counter", fragment.findPreference(key(R.string.user_credentials_name_key)).getSummary());
    }

    @Test
    public void httpUrlIsRefusedAndHttpsUrlAsksForRestart() {
        // Seven taps unlock the base URL field before it is edited.
        for (int i = 0; i < 7; i++) {
            click(R.string.device_id_key);
        }
        enter(R.string.user_credentials_base_url_key, "http://example.org/");
        controller.pause();

        EditTextPreference baseUrl = (EditTextPreference) fragment.findPreference(key(R.string.user_credentials_base_url_key));
        assertEquals("https://localhost/", baseUrl.getText());
        assertEquals("https://localhost/", PreferenceManager.getDefaultSharedPreferences(controller.get())
                .getString(key(R.string.user_credentials_base_url_key), ""));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://example.org/"));

        // The screen is resumed before it is edited again after the pause.
        controller.resume();
        enter(R.string.user_credentials_base_url_key, "https://example.org/");
        controller.pause();
        // An https URL is accepted, and the toast asks for an app restart.
        assertEquals(controller.get().getString(R.string.app_restart_needed_due_to_changed_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenLanguageShowsOnScreensCreatedAfterLeaving() {
        chooseLanguage(1); // English
        controller.pause();
        open();
        chooseLanguage(0); // Suomi
        controller.pause();
        // The button text is checked on a login screen created after Suomi was chosen and the
        // settings were left.
        assertEquals("Kirjaudu", loginButtonText(open()));
    }

    /** Opens the language list and taps the entry, as the user does. */
    private void chooseLanguage(int index) {
        // The list dialog opens through a row click and its entry at index is tapped.
        click(R.string.pref_locale);
        ListPreference language = (ListPreference) fragment.findPreference(key(R.string.pref_locale));
        ((AlertDialog) language.getDialog()).getListView().performItemClick(null, index, index);
        // Lets the chosen value take effect before the caller pauses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loginButtonText(LoginActivity login) {
        return ((Button) login.findViewById(R.id.login_login_button)).getText().toString();
    }

    private String key(int id) {
        // Preference keys are string resources, resolved through the current activity.
        return controller.get().getString(id);
    }

    /** Clicks the preference's row in the fragment's list, as a tap does. */
    private void click(int keyId) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched to the preference by identity; the loop clicks every matching row.
            if (adapter.getItem(i) == fragment.findPreference(key(keyId))) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs the queued click handling, such as opening a dialog, before the caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the preference's edit dialog, types the text and presses OK. */
    private void enter(int keyId, String text) {
        click(keyId);
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key(keyId));
        // The text is typed into the dialog's EditText, and OK then saves it as a user's edit
        // would.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
