/*
 * Robolectric test of the PIN login screen. Before each test the stored "users" response is
 * cleared, the screen is built, and the settings screen it opens on first launch is discarded. An
 * empty PIN warns and starts nothing. An unknown PIN starts the fetch service, which the test runs
 * itself; the returned user is then logged in and the start screen opens. A second PIN, known from
 * that fetch, logs in with no new fetch. A PIN that is unknown even after the fetch warns and
 * leaves no current user.
 */
package com.norvolin.inventory.activities;

import static com.norvolin.inventory.activities.StartActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.services.InventoryFetchService;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;
import com.norvolin.testsupport.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TestServer.loggedOut();
        app = RuntimeEnvironment.getApplication();
        // With the stored "users" response gone, the first PIN tried cannot be matched locally, so
        // login has to start a fetch.
        ResponseHelperImplementation.getInstance(app).deleteByKey("users");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Taking the settings intent off the list means later checks of started activities see
        // only what login starts.
        shadowOf(activity).getNextStartedActivity(); // the settings, opened on the first launch
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void emptyPinWarns() {
        login("");

        // The warning toast is the PIN prompt string, and neither a fetch nor a new screen
        // follows.
        assertEquals(activity.getString(R.string.base_input_pin), toastText());
        assertNull(fetchService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownPinFetchesUsersAndLogsInThenStoredPinLogsInWithoutFetch() {
        login("1234");
        // The fetch is run by hand and its result decides the login; "1234" resolves to the user
        // named below.
        runFetch(fetchService());

        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Anna Counter", InventoryApplicationHandler.getInstance().getCurrentUser().getName());

        // "5678" is found in the users stored by the earlier fetch, so it logs in user 2 without
        // starting another fetch.
        login("5678");

        assertNull(fetchService());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, InventoryApplicationHandler.getInstance().getCurrentUser().getId());
    }

    @Test
    public void pinUnknownAlsoToTheServerWarnsUserNotFound() {
        login("9999");
        runFetch(fetchService());

        assertEquals(activity.getString(R.string.base_user_not_found), toastText());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(InventoryApplicationHandler.getInstance().getCurrentUser());
    }

    private void login(String pin) {
        ((EditText) activity.findViewById(R.id.input_pin_code)).setText(pin);
        activity.findViewById(R.id.login_login_button).performClick();
        // Idling runs whatever the click posted to the main thread before the test checks toasts
        // and started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: Android would create the started service and hand it the intent. */
    private void runFetch(Intent intent) {
        // The service runs synchronously here, and the idle that follows delivers the results it
        // posted to the screen's main thread.
        Robolectric.buildIntentService(InventoryFetchService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent fetchService() {
        Intent intent;
        // Started intents are drained until a fetch service turns up, and the others are dropped;
        // null means no fetch was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (InventoryFetchService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
