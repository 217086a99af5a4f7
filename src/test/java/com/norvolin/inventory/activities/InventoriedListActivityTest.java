/*
 * Robolectric tests of the list of queued counts and of the helpers that the other screen tests
 * share. The helpers queue items the way the count screen does, decode the queue back into items,
 * poll the main looper until a condition holds, and run a started service's lifecycle on the test
 * thread. Sending follows a fixed order: the send menu starts the fetch service, which must be run
 * to get the season check. A confirmation dialog follows, then the push service must be run, and
 * the screen finishes. The tests cover a successful send, a dropped connection and a closed
 * season. They also cover one push service instance reused across runs, reloading on return,
 * deleting sent items, and looking up a guid that is not queued.
 */
package com.norvolin.inventory.activities;

import static com.norvolin.inventory.activities.StartActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.base.models.Device;
import com.norvolin.base.network.RestRequest;
import com.norvolin.base.utils.database.RequestQueueDAO;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.models.inventoried.ClassifiedItem;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.models.inventoried.LocationItem;
import com.norvolin.inventory.services.InventoryFetchService;
import com.norvolin.inventory.services.InventoryPushService;
import com.norvolin.inventory.utils.InventoryRequestBuilder;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;
import com.norvolin.testsupport.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InventoriedListActivityTest {

    @Before
    public void setUp() {
        // Each test starts with the keystore stub installed and an empty request queue, so counts
        // and indexes below refer only to what the test queued.
        AndroidKeyStoreProvider.install();
        new InventoryRequestBuilder(RuntimeEnvironment.getApplication()).deleteAllRequests();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    /** Queues the item as the count screen does (InventoryRequestBuilder.saveInventoriedProduct). */
    static <T extends InventoriedProduct> T queue(T item, String name, String date, int season) {
        item.setName(name);
        item.setBarcode("6410000000011");
        item.setAmount(2);
        item.setUnit("pcs");
        item.setComment("shelf 3");
        item.setInventoriedDate(date);
        item.setInventorySeason(season);
        new InventoryRequestBuilder(RuntimeEnvironment.getApplication()).saveInventoriedProduct(item);
        return item;
    }

    /** Runs the main looper until the condition holds (background work runs on its own threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 300 rounds with a 50 ms sleep give the condition about 15 seconds; idling first lets
        // results already posted to the main thread land before each check.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static InventoriedListActivity openList() throws InterruptedException {
        // The adapter is set by background loading, so the list has no adapter right after setup;
        // waiting for it means the rows are loaded.
        final InventoriedListActivity activity = Robolectric.buildActivity(InventoriedListActivity.class).setup().get();
        await(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
        return activity;
    }

    /**
     * Every queued request body is decoded as JSON into an item, in the order findAll returns
     * them.
     */
    static List<InventoriedProduct> queued() {
        List<InventoriedProduct> items = new ArrayList<>();
        for (RestRequest request : new RequestQueueDAO(RuntimeEnvironment.getApplication()).findAll()) {
            items.add(new Gson().fromJson(request.getBody(), InventoriedProduct.class));
        }
        return items;
    }

    /**
     * Returns the latest dialog only while it is showing and its title equals the given string
     * resource; in every other case it returns null, which lets await poll for a particular
     * dialog.
     */
    private static Dialog shownDialog(int titleRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.label_dialog_title);
        return dialog != null && dialog.isShowing() && title != null
                && title.getText().toString().equals(RuntimeEnvironment.getApplication().getString(titleRes)) ? dialog : null;
    }

    private static void confirm(int titleRes) throws InterruptedException {
        await(() -> shownDialog(titleRes) != null);
        // The dialog is looked up again because the lambda's result is not kept; the positive
        // button is the confirming choice.
        shownDialog(titleRes).findViewById(R.id.dialog_positive_button).performClick();
    }

    /**
     * Does the host's part for the service that the screen started. On a device its worker hands the
     * results to the screen's Handler on the main thread; Robolectric's ResultReceiver calls back on
     * the sending thread, so the work runs here, on the main thread.
     */
    public static void runStartedService(Class<? extends IntentService> service) {
        Intent intent;
        // Started intents of other services ahead of the wanted one are taken off the list and
        // dropped; a start of the wanted class must be there, or the loop reaches a null intent.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // create, handleIntent and destroy run one whole service lifecycle synchronously on the
        // calling thread.
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    /** Taps send; the screen first has the fetch service check that the season is open. */
    private static void send(InventoriedListActivity activity) {
        // The fetch service's season check decides which dialog appears, so it has to run before
        // confirm.
        shadowOf(activity).clickMenuItem(R.id.send_inventoried);
        runStartedService(InventoryFetchService.class);
    }

    @Test
    public void sendChecksTheSeasonPostsTheItemsAndMarksTheReturnedGuidsSent() throws Exception {
        TestServer.loggedOut();
        queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        queue(new ClassifiedItem(new ProductGroup()), "Beverages", "2024-05-01T10:00:02Z", 1);
        // This item has the latest of the three dates, and the list shows it first, so rows are
        // ordered newest first.
        LocationItem newest = queue(new LocationItem(), "Sugar", "2024-05-01T10:00:03Z", 1);
        Device device = new Device();
        device.setUserId(1);
        // The device info goes into the same queue; the list still counts 3 below, so it is not
        // shown as an item.
        new InventoryRequestBuilder(RuntimeEnvironment.getApplication()).saveDeviceInfo(device, "rest/v2/mobile/devices");

        InventoriedListActivity activity = openList();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(newest.getGuid(), ((InventoriedProduct) list.getAdapter().getItem(0)).getGuid());

        // The order is fixed: season check, confirmation dialog, push service, then the screen
        // finishes on success.
        send(activity);
        confirm(R.string.activity_inventory_list_sending_data);
        runStartedService(InventoryPushService.class);
        await(activity::isFinishing);

        assertEquals("Items sent", toastText());
        List<RestRequest> requests = new RequestQueueDAO(activity).findAll();
        assertEquals(3, requests.size()); // the device info was posted and left the queue
        for (RestRequest request : requests) {
            // Both levels must change: the queue request's status and the status inside the item's
            // JSON body.
            assertEquals(RestRequest.STATUS_SENT, request.getStatus());
            assertEquals(InventoriedProduct.STATUS_SENT, new Gson().fromJson(request.getBody(), InventoriedProduct.class).getStatus());
        }
    }

    @Test
    public void sendAfterTheConnectionDropsSaysSoAndKeepsTheItems() throws Exception {
        TestServer.loggedOut();
        queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        InventoriedListActivity activity = openList();
        send(activity);
        confirm(R.string.activity_inventory_list_sending_data);

        // Networks are cleared after the confirmation but before the push runs, so it is the push
        // service that meets the missing connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        runStartedService(InventoryPushService.class);

        assertEquals(activity.getString(R.string.base_network_no_internet_connection), toastText());
        // After the failed send the item is still in the queue and still pending.
        assertEquals(InventoriedProduct.STATUS_PENDING, queued().get(0).getStatus());
    }

    @Test
    public void pushServiceSendsInEachRunOnlyThatRunsItems() throws Exception {
        TestServer.loggedOut();
        queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        // The first run sends Coffee; removeSentRequests then drops it, so only Tea is queued when
        // the same instance runs again.
        InventoryPushService push = Robolectric.buildIntentService(InventoryPushService.class, new Intent()).create().handleIntent().get();
        new InventoryRequestBuilder(RuntimeEnvironment.getApplication()).removeSentRequests(); // the delete menu
        queue(new KaukevaItem(new Product()), "Tea 100 bags", "2024-05-01T10:00:05Z", 1);

        // the same instance takes the next send
        ReflectionHelpers.callInstanceMethod(push, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));

        // After the second run Tea is the only queued item, and it is marked sent.
        assertEquals("Tea 100 bags", queued().get(0).getName());
        assertEquals(InventoriedProduct.STATUS_SENT, queued().get(0).getStatus());
    }

    @Test
    public void reloadOnReturnChangesTheShownListOnlyOnTheMainThread() throws Exception {
        queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        ActivityController<InventoriedListActivity> screen = Robolectric.buildActivity(InventoriedListActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        // Tea is queued while the screen already shows only Coffee.
        queue(new KaukevaItem(new Product()), "Tea 100 bags", "2024-05-01T10:00:05Z", 1); // counted meanwhile

        List<Runnable> reload = new ArrayList<>();
        // Background parts of async tasks are collected in the list instead of run, so the test
        // chooses when the reload runs.
        ShadowPausedAsyncTask.overrideExecutor(reload::add);
        // Pausing and resuming the screen starts the reload on return.
        screen.pause().resume();
        reload.get(0).run(); // the background part; its result still has to reach the main thread
        // The background part alone leaves the adapter at 1 row.
        assertEquals(1, list.getAdapter().getCount());

        // Idling the main looper delivers the reload result, and the list then shows both items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void closedSeasonShowsItsDialogAndSendsNothing() throws Exception {
        TestServer.loggedOut();
        // A 2019 date in season 2; this test expects the send check to report that season closed.
        queue(new KaukevaItem(new Product()), "Coffee 500 g", "2019-05-01T10:00:00Z", 2);
        InventoriedListActivity activity = openList();

        send(activity);
        confirm(R.string.inventory_list_closed_season_title);

        assertFalse(activity.isFinishing());
        // Every remaining started service is drained, and none of them may be the push service.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            assertNotEquals(InventoryPushService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void deleteRemovesTheSentItemsAfterConfirmingOrWarnsWhenNoneIsSent() throws Exception {
        // Neither item is sent yet, so the first delete has nothing to remove.
        InventoriedProduct older = queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        InventoriedProduct newer = queue(new KaukevaItem(new Product()), "Tea 100 bags", "2024-05-01T10:00:05Z", 1);

        InventoriedListActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.delete_inventoried);
        confirm(R.string.common_are_you_sure);
        // With nothing sent, deleting reports failure and the screen stays open.
        assertEquals("Deleting sent items failed", toastText());
        assertFalse(activity.isFinishing());

        // mark the older one sent as the push service does: queue status 2, item status 1
        RequestQueueDAO dao = new RequestQueueDAO(activity);
        // A queued request's id is the item's guid, so the request is found by that guid.
        RestRequest request = dao.findById(older.getGuid());
        older.setStatus(InventoriedProduct.STATUS_SENT);
        request.setStatus(2);
        // The body must be rewritten with the sent status too, since the list and queued() read
        // the item's status from the JSON body.
        request.setBody(new Gson().toJson(older));
        dao.updateRequest(request);

        // Opening the list again loads the changed statuses.
        activity = openList();
        ListView list = activity.findViewById(R.id.listView);
        // Row 0 is the newer, still pending item and shows a clock; row 1 is the older, sent one
        // and shows a check.
        TextView newestMark = list.getAdapter().getView(0, null, list).findViewById(R.id.inventoried_list_item_status);
        TextView olderMark = list.getAdapter().getView(1, null, list).findViewById(R.id.inventoried_list_item_status);
        assertEquals(String.valueOf(FontAwesomeIcons.fa_clock_o.character()), newestMark.getText().toString());
        assertEquals(String.valueOf(FontAwesomeIcons.fa_check.character()), olderMark.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.delete_inventoried);
        confirm(R.string.common_are_you_sure);

        assertTrue(activity.isFinishing());
        assertEquals("Sent items deleted", toastText());
        // Only the unsent newer item is left after the delete.
        assertEquals(1, queued().size());
        assertEquals(newer.getGuid(), queued().get(0).getGuid());
    }

    @Test
    public void aGuidThatIsNotQueuedIsFoundAsNull() {
        InventoriedProduct item = queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        RequestQueueDAO dao = new RequestQueueDAO(RuntimeEnvironment.getApplication());

        // An id that is not in the queue gives null instead of throwing.
        assertNull(dao.findById("not-queued"));
        assertEquals(item.getGuid(), dao.findById(item.getGuid()).getId());
    }
}
