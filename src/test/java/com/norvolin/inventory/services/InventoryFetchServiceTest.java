/*
 * Exercises InventoryFetchService through the synchronise menu item of the login and start
 * screens. Each test picks the item, runs the service the activity started on its intent and idles
 * the main looper. It then inspects what was stored, the progress dialog and the last toast. The
 * login screen's fetch stores users, and the start screen's fetch stores seasons, products and
 * groups. Each test begins with the key store providers reinstalled and no stored users, and
 * helpers imported from other tests supply the service runner, the product builder and the toast
 * reader.
 */
package com.norvolin.inventory.services;

import static com.norvolin.inventory.activities.InventoriedListActivityTest.runStartedService;
import static com.norvolin.inventory.activities.ProductListActivityTest.product;
import static com.norvolin.inventory.activities.StartActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.base.models.User;
import com.norvolin.inventory.R;
import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.inventory.activities.StartActivity;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.models.Season;
import com.norvolin.inventory.utils.database.GroupDAO;
import com.norvolin.inventory.utils.database.ProductDAO;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;
import com.norvolin.testsupport.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class InventoryFetchServiceTest {

    private Application app;
    private ResponseHelperImplementation responses;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        TestServer.loggedOut();
        app = RuntimeEnvironment.getApplication();
        responses = ResponseHelperImplementation.getInstance(app);
        // Users are removed because the failure test asserts that none get stored.
        responses.deleteByKey("users");
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void loginMenuStoresUsersByPin() {
        synchronizeFrom(Robolectric.buildActivity(LoginActivity.class).setup().get());

        // Users are stored under their PIN, not their id.
        assertEquals("Anna Counter", responses.findByIdAndKey("1234", "users", User.class).getName());
        assertEquals(20, responses.findByIdAndKey("5678", "users", User.class).getLocationId());
        // The one progress dialog shows the fetch message and must be dismissed once the fetch
        // ends.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.inventory_fetch_service_fetching_users), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.inventory_fetch_service_done), toastText());
    }

    @Test
    public void startMenuStoresSeasonsReplacesProductsAndMergesGroups() {
        ProductDAO productDAO = ProductDAO.getInstance(app);
        GroupDAO groupDAO = GroupDAO.getInstance(app);
        // Local state before the fetch is one product and two groups; of the groups, 2000000000018
        // also comes from the server and 2999 does not.
        productDAO.replaceProducts(new ArrayList<>(Arrays.asList(product(99, "1", "Old product", "pcs", 0))));
        groupDAO.deleteAllRows();
        groupDAO.saveOrUpdate(new ArrayList<>(Arrays.asList(group("2000000000018", "Old name"), group("2999", "Local"))));
        responses.deleteByKey(Season.KEY);
        InventoryApplicationHandler.getInstance().setCurrentUser(
                new Gson().fromJson("{\"id\":1,\"name\":\"Anna Counter\",\"pin\":\"1234\",\"locationId\":10}", User.class));

        synchronizeFrom(Robolectric.buildActivity(StartActivity.class).setup().get());

        // The key set goes through a TreeSet so the comparison does not depend on the map's order.
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(new TreeSet<>(responses.getMap(Season.KEY, Season.class).keySet())));
        List<Product> products = productDAO.fetchListItems();
        assertEquals(3, products.size());
        assertEquals("Coffee 500 g", products.get(0).getName());
        assertEquals(4.95, productDAO.findByBarcode("6410000000011").getPrice(), 0);
        // Groups are merged, not replaced: the known barcode is renamed, a new one is added and
        // the local-only group keeps its name.
        assertEquals("Beverages", groupDAO.findByBarcode("2000000000018").getName());
        assertNotNull(groupDAO.findByBarcode("2000000000025"));
        assertEquals("Local", groupDAO.findByBarcode("2999").getName());
        assertEquals(app.getString(R.string.inventory_fetch_service_done), toastText());
    }

    @Test
    public void failingFetchShowsItsFailureMessage() {
        // A wrong password makes the users fetch fail.
        NetworkSettingsHelper.getInstance().setPassword("wrong");

        synchronizeFrom(Robolectric.buildActivity(LoginActivity.class).setup().get());

        assertEquals(app.getString(R.string.inventory_fetch_service_fetching_users_failure), toastText());
        // Empty because setUp deleted the users and the failed fetch stores none.
        assertTrue(responses.getMap("users", User.class).isEmpty());
    }

    @Test
    public void seasonFetchWithNoUserFailsAndTheOtherFetchesStillRun() {
        InventoryApplicationHandler.getInstance().setCurrentUser(
                new Gson().fromJson("{\"id\":1,\"name\":\"Anna Counter\",\"pin\":\"1234\",\"locationId\":10}", User.class));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        InventoryApplicationHandler.getInstance().setCurrentUser(null); // logged out before the queued fetch runs

        synchronizeFrom(start);

        // toastText reads only the latest toast, so the seasons failure must be the last message,
        // not followed by the done toast. Products still arrive, so one failed fetch does not stop
        // the others.
        assertEquals(app.getString(R.string.inventory_fetch_service_fetching_seasons_failure), toastText());
        assertEquals(3, ProductDAO.getInstance(app).fetchListItems().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks the menu's synchronise item, then plays Android: runs the started service on its intent. */
    private void synchronizeFrom(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.synchronize);
        runStartedService(InventoryFetchService.class);
        // Lets the toasts and the dialog dismissal that the service posted to the main thread take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ProductGroup group(String barcode, String name) {
        ProductGroup group = new ProductGroup();
        group.setBarcode(barcode);
        group.setName(name);
        return group;
    }
}
