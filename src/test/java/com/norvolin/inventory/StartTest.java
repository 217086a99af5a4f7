/*
 * Checks that the app starts from its manifest. The application is InventoryApplication, and
 * LoginActivity shows version 1.3.1 with an empty PIN field. A first launch opens SettingsActivity
 * once and shows a permission rationale whose OK requests the permissions. Calling the private
 * checkRuntimePermissions without a rationale requests them directly. The key store provider is
 * installed before each test and removed after it.
 */
package com.norvolin.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.norvolin.base.activities.AbstractLoginActivity;
import com.norvolin.base.settings.SettingsActivity;
import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    @After
    public void removeKeyStore() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void appStartsFromManifestAndShowsPinScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof InventoryApplication);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        TextView version = activity.findViewById(R.id.label_version);
        assertEquals("1.3.1", version.getText().toString());
        EditText pin = activity.findViewById(R.id.input_pin_code);
        assertNotNull(pin);
        assertEquals("", pin.getText().toString());

        // The first launch opens the connection settings, once.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The permission rationale comes first; its OK asks for the permissions.
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.general_permissions_introduction),
                ((TextView) rationale.findViewById(R.id.label_dialog_message)).getText().toString());
        // Pressing OK in the rationale requests the permissions, with CAMERA second in the
        // requested array.
        rationale.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        // A second LoginActivity starts no activity, so the settings open only on the first
        // launch.
        shadowOf(activity).clearNextStartedActivities();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void permissionsAreAskedWithoutTheRationaleDialogToo() throws ReflectiveOperationException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // checkRuntimePermissions is not public, so it is reached by reflection and made
        // accessible before the call.
        Method check = AbstractLoginActivity.class.getDeclaredMethod("checkRuntimePermissions",
                int.class, boolean.class, boolean.class, String.class, String.class, String[].class);
        check.setAccessible(true);
        // Called with request code 2, both flags false, empty strings and CAMERA as the only
        // permission.
        check.invoke(activity, 2, false, false, "", "", new String[]{Manifest.permission.CAMERA});

        // The request is made directly with code 2 and CAMERA first, with no dialog in between.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
