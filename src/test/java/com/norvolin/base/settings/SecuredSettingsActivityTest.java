/*
 * Exercises the secured settings screen as a host app starts it. It covers a hidden base URL field
 * revealed by taps on the device id label, and validation of username, password and URL on accept.
 * It also covers a language change that restarts the app. Each test installs the keystore provider
 * before the activity exists, removes it afterwards, and resets the network settings to an empty
 * JSON object. Saved values are read back through SettingsHelper, and validation failures are
 * checked in one combined toast.
 */
package com.norvolin.base.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvolin.base.R;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.helpers.SettingsHelper;
import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecuredSettingsActivityTest {

    private SecuredSettingsActivity activity;

    @Before
    public void setUp() {
        // Installed before the activity is built, so it is in place during setup; tearDown removes
        // it so it does not carry into other tests.
        AndroidKeyStoreProvider.install();
        // An empty settings object gives each test the same starting point.
        NetworkSettingsHelper.getInstance().setSettings(new JSONObject());
        // Started by intent, as a host app would.
        activity = Robolectric.buildActivity(SecuredSettingsActivity.class, new Intent()).setup().get();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void sevenTapsShowUrlAndValidInputIsSavedWithResultOk() {
        TextView deviceId = activity.findViewById(R.id.label_android_id);
        EditText baseUrl = activity.findViewById(R.id.input_baseurl);
        // The version label is expected to show the app's version name.
        assertEquals("1.3.1", ((TextView) activity.findViewById(R.id.label_version)).getText().toString());
        // Six taps leave the URL field hidden and the seventh reveals it with its label, so the
        // count is exact.
        for (int i = 0; i < 6; i++) {
            deviceId.performClick();
        }
        assertEquals(View.GONE, baseUrl.getVisibility());
        deviceId.performClick();
        assertEquals(View.VISIBLE, baseUrl.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_baseurl).getVisibility());

        ((EditText) activity.findViewById(R.id.input_username)).setText("counter");
        ((EditText) activity.findViewById(R.id.input_password)).setText("secret");
        // An https URL passes, unlike the ftp one in the next test.
        baseUrl.setText("https://example.org/");
        activity.findViewById(R.id.button_accept).performClick();

        // A valid accept sets RESULT_OK and finishes. The values then appear in SettingsHelper's
        // JSON under username, password and baseurl.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        JSONObject saved = SettingsHelper.getInstance(activity).getSettings();
        assertEquals("counter", saved.optString("username"));
        assertEquals("secret", saved.optString("password"));
        assertEquals("https://example.org/", saved.optString("baseurl"));
    }

    @Test
    public void emptyFieldsAndBadUrlGiveOneErrorToastAndNothingIsSaved() {
        // A string snapshot of the whole settings object catches any write, not only to these
        // three keys.
        String stored = SettingsHelper.getInstance(activity).getSettings().toString();
        ((EditText) activity.findViewById(R.id.input_username)).setText("");
        ((EditText) activity.findViewById(R.id.input_password)).setText("");
        ((EditText) activity.findViewById(R.id.input_baseurl)).setText("ftp://example.org");
        // One click that carries three faults at once.
        activity.findViewById(R.id.button_accept).performClick();

        // All three messages are joined in a single custom toast, read from its toast_text view.
        assertEquals(1, ShadowToast.shownToastCount());
        String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
        assertTrue(text.contains(activity.getString(R.string.settings_username_empty)));
        assertTrue(text.contains(activity.getString(R.string.settings_password_empty)));
        assertTrue(text.contains(activity.getString(R.string.settings_invalid_url)));
        // The activity does not finish and the snapshot is unchanged, so a failed validation saves
        // nothing.
        assertFalse(activity.isFinishing());
        assertEquals(stored, SettingsHelper.getInstance(activity).getSettings().toString());
    }

    @Test
    public void choosingTheOtherLanguageAsksToRestart() {
        Spinner locale = activity.findViewById(R.id.input_locale);
        // With two entries, 1 minus the current position picks the other one: 0 becomes 1, and 1
        // becomes 0.
        int other = 1 - locale.getSelectedItemPosition();
        locale.setSelection(other);
        // Idling the main looper delivers the selection callback, which shows the restart dialog.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming stores the locale code, fi for position 0 and en for position 1, and
        // restarts.
        dialog.findViewById(R.id.dialog_positive_button).performClick();

        assertEquals(other == 0 ? "fi" : "en", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_locale), ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart targets the package's launch activity, not this screen.
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(), restart.getComponent());
        assertTrue(activity.isFinishing());
        // The restarted PIN screen shows the chosen language.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        // A login screen built from the restart intent shows that the new locale applies to
        // screens created afterwards.
        assertEquals(other == 0 ? "Kirjaudu" : "Log in", ((Button) login.findViewById(R.id.login_login_button)).getText().toString());
    }
}
