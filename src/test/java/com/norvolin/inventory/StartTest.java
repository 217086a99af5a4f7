package com.norvolin.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    }
}
