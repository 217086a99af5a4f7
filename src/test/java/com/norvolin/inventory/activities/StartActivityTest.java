/*
 * Drives StartActivity under Robolectric with a fresh session per test. Each test resets the
 * shared singletons and seeds stored seasons, preferences or queued requests. It then clicks the
 * start or log-out controls and checks the chosen season, the request queue, the latest toast and
 * the activity or service that was started. click idles the main looper so posted work finishes
 * before the assertions, while clickDialog only presses a button of the latest dialog. Other test
 * classes import these static helpers, toastText among them.
 */
package com.norvolin.inventory.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvolin.base.emdk.EMDKWrapper;
import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.base.helpers.SettingsHelper;
import com.norvolin.base.models.Device;
import com.norvolin.base.models.User;
import com.norvolin.base.services.ApplicationUpdateService;
import com.norvolin.base.utils.database.DatabaseHelper;
import com.norvolin.base.utils.database.RequestQueueDAO;
import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.models.Season;
import com.norvolin.inventory.models.inventoried.LocationItem;
import com.norvolin.inventory.utils.InventoryRequestBuilder;
import com.norvolin.inventory.utils.database.GroupDAO;
import com.norvolin.inventory.utils.database.InventoryDatabaseHelper;
import com.norvolin.inventory.utils.database.ProductDAO;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Forgets the singletons that hold the last test's database, session and scanner. */
    static void freshSession() {
        AndroidKeyStoreProvider.install();
        // Static fields can survive from one test to the next in the same Robolectric sandbox, so
        // each singleton is nulled and getInstance builds it again on this test's application.
        // EMDKWrapper keeps its instance in a field named INSTANCE and the others in one named
        // instance; a renamed field makes setStaticField throw.
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, InventoryDatabaseHelper.class, ProductDAO.class,
                GroupDAO.class, ResponseHelperImplementation.class, SettingsHelper.class,
                InventoryApplicationHandler.class, EMDKWrapper.class, InventoryRequestBuilder.class}) {
            ReflectionHelpers.setStaticField(c, c == EMDKWrapper.class ? "INSTANCE" : "instance", null);
        }
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Set after the handler was nulled, so it lands on the new handler; location 10 is the one
        // the season tests match against.
        InventoryApplicationHandler.getInstance().setCurrentUser(
                new Gson().fromJson("{\"id\":1,\"name\":\"Anna Counter\",\"locationId\":10}", User.class));
    }

    static Season season(int id, String start, String end, int locationId) {
        Season s = new Season();
        s.setId(id);
        s.setSeasonStartDate(start);
        s.setSeasonEndDate(end);
        s.setLocationId(locationId);
        return s;
    }

    /** Stores the seasons as InventoryFetchService does, keyed by id. */
    static void storeSeasons(Season... seasons) {
        Map<String, Object> map = new HashMap<>();
        for (Season s : seasons) {
            // Keyed by the id as a string, so two seasons with the same id leave only the later
            // one.
            map.put(String.valueOf(s.getId()), s);
        }
        ResponseHelperImplementation.getInstance(RuntimeEnvironment.getApplication()).persistMap(map, Season.KEY);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper, such as dialogs, toasts and started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
    }

    public static String toastText() {
        // Expects the latest toast to have a custom view with a toast_text child; with no toast
        // shown getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Before
    public void setUp() {
        freshSession();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void startInventoryPicksActiveSeasonOfUsersLocationQueuesDeviceAndOpensMainScreen() {
        // Only season 1 is both at the user's location 10 and current: season 2 is at location 10
        // but ended in 2019, and season 3 runs to 2099 but at location 20.
        storeSeasons(season(2, "2019-01-01", "2019-12-31", 10), season(3, "2020-01-01", "2099-12-31", 20),
                season(1, "2020-01-01", "2099-12-31", 10));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("Anna Counter", ((TextView) activity.findViewById(R.id.label_user_name)).getText().toString());

        click(activity, R.id.start_start_inventory_button);

        assertEquals(1, InventoryApplicationHandler.getInstance().getCurrentSeason().getId());
        // Starting also queues the device request and stores the season id in the
        // Norvolin.Inventory preferences, which the next test seeds by hand.
        assertNotNull(new RequestQueueDAO(activity).findById(Device.REQUEST_ID));
        assertEquals(1, activity.getSharedPreferences("Norvolin.Inventory", Context.MODE_PRIVATE)
                .getInt(StartActivity.LAST_INVENTORY_SEASON_ID, -1));
        assertEquals(MainViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void queuedItemsOfAnotherSeasonLeadToTheCountedList() {
        storeSeasons(season(1, "2020-01-01", "2099-12-31", 10));
        // The remembered season 2 is not the active season 1, so the queued product counts as from
        // another season and the activity asks before going on.
        RuntimeEnvironment.getApplication().getSharedPreferences("Norvolin.Inventory", Context.MODE_PRIVATE).edit()
                .putInt(StartActivity.LAST_INVENTORY_SEASON_ID, 2).commit();
        new InventoryRequestBuilder(RuntimeEnvironment.getApplication()).saveInventoriedProduct(new LocationItem());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        click(activity, R.id.start_start_inventory_button);
        clickDialog(R.id.dialog_positive_button);

        assertEquals(InventoriedListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // One request: the queued product is kept and, unlike a plain start, no device request is
        // added.
        assertEquals(1, new RequestQueueDAO(activity).findAll().size());
    }

    @Test
    public void noActiveSeasonForTheLocationWarns() {
        // Neither fits: the season at location 10 has ended and the current one is at location 20.
        storeSeasons(season(2, "2019-01-01", "2019-12-31", 10), season(3, "2020-01-01", "2099-12-31", 20));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        click(activity, R.id.start_start_inventory_button);

        assertEquals(activity.getString(R.string.activity_start_active_seasons_not_found), toastText());
        assertNull(InventoryApplicationHandler.getInstance().getCurrentSeason());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logOutAsksThenStartsUpdateCheckClearsSessionAndCloses() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Drops services started during setup, so the next started service below is the one that
        // logging out starts.
        shadowOf(activity).clearStartedServices();

        click(activity, R.id.button_log_out);
        clickDialog(R.id.dialog_negative_button);
        // Declining leaves the activity open; the back key then shows a dialog whose positive
        // button logs out.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        clickDialog(R.id.dialog_positive_button);

        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals(ApplicationUpdateService.class.getName(), update.getComponent().getClassName());
        assertNull(InventoryApplicationHandler.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }
}
