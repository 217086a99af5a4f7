/*
 * Tests that a scanned barcode opens the count screen in a mode chosen by what the code matches: a
 * stored product, a product group, or nothing. Setup stores product "6410000000011" and group 5
 * with barcode "2000000000057". In the camera path the test taps the button, builds the scanner
 * screen from the captured request, types the code, and hands the scanner's result back to the
 * main screen. In the hardware path the test sets the manufacturer so the scanner button shows,
 * sends a trigger key, and feeds read data to the listener held by the scanner wrapper. A paused
 * screen does not consume the trigger.
 */
package com.norvolin.inventory.activities;

import static com.norvolin.inventory.activities.StartActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.norvolin.base.barcodescanner.BarcodeScanActivity;
import com.norvolin.base.barcodescanner.BarcodeScanActivityTest;
import com.norvolin.base.emdk.EMDKWrapper;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.utils.database.GroupDAO;
import com.norvolin.inventory.utils.database.ProductDAO;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainViewScanResultTest {

    @Before
    public void setUp() {
        StartActivityTest.freshSession();
        // One product "Milk 1 l" with barcode "6410000000011" is stored; scans of that code must
        // be matched as a product from the list.
        ProductDAO.getInstance(RuntimeEnvironment.getApplication()).replaceProducts(new ArrayList<>(Collections.singletonList(
                ProductListActivityTest.product(1, "6410000000011", "Milk 1 l", "l", 1.2))));
        ProductGroup group = new ProductGroup();
        group.setId(5);
        group.setBarcode("2000000000057");
        group.setName("Dairy");
        GroupDAO.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdate(group);
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    /**
     * The next started screen must be the count screen, with the expected mode (-1 if the extra is
     * missing) and the scanned barcode as extras.
     */
    private static void assertCountScreen(MainViewActivity main, String barcode, int mode) {
        Intent count = shadowOf(main).getNextStartedActivity();
        assertEquals(InventoryActivity.class.getName(), count.getComponent().getClassName());
        assertEquals(mode, count.getIntExtra(InventoryActivity.EXTRA_MODE, -1));
        assertEquals(barcode, count.getStringExtra(MainViewActivity.EXTRA_BARCODE));
    }

    /** Camera button, a code typed in the scanner screen (single mode returns it at once), its result back. */
    private static void scan(MainViewActivity main, String barcode) {
        click(main, R.id.button_camera_barcode_scan);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request code must be exactly 49374; receiveResult below answers that same request.
        assertEquals(49374, request.requestCode);
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class, request.intent).setup().get();
        BarcodeScanActivityTest.typeCode(scanner, barcode);
        assertTrue(scanner.isFinishing());
        // The scanner's own result code and data are handed back to the main screen as the answer
        // to its request.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void cameraScanOpensCountScreenForProductGroupOrUnknownCode() {
        BarcodeScanActivityTest.playSounds();
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();

        scan(main, "6410000000011");
        // The product code is matched by the stored product, the group code by the group saved in
        // setUp, and "123" by neither.
        assertCountScreen(main, "6410000000011", InventoryActivity.MODE_PRODUCT_FROM_LIST_ADD);
        scan(main, "2000000000057");
        assertCountScreen(main, "2000000000057", InventoryActivity.MODE_PRODUCT_GROUP_ADD);
        scan(main, "123");
        assertCountScreen(main, "123", InventoryActivity.MODE_PRODUCT_NOT_FOUND);
    }

    @Test
    public void hardwareScanOnZebraDeviceOpensCountScreen() throws Exception {
        // With this manufacturer the screen shows the hardware scan button, as the next assert
        // checks.
        ShadowBuild.setManufacturer("Zebra Technologies");
        ActivityController<MainViewActivity> controller = Robolectric.buildActivity(MainViewActivity.class).setup();
        MainViewActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.emdk_barcode_scan_button).getVisibility());

        // The trigger key starts a read on the opened scanner; the device then hands over what it read.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)));
        ScanDataCollection read = new ScanDataCollection();
        read.getScanData().add(new ScanDataCollection.ScanData("6410000000011", ScanDataCollection.LabelType.EAN13, "1700000000000"));
        // Async background parts run at once on the calling thread, so only the main-thread result
        // is left for the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((Scanner.DataListener) ReflectionHelpers.getField(EMDKWrapper.getInstance(main), "emdk")).onData(read);
        // Idling delivers the scan result, and the screen then opens the count screen for the
        // product.
        shadowOf(Looper.getMainLooper()).idle();

        assertCountScreen(main, "6410000000011", InventoryActivity.MODE_PRODUCT_FROM_LIST_ADD);
        controller.pause().stop().destroy();
    }

    @Test
    public void triggerWhileTheScannerIsReleasedStartsNoRead() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        // The screen is paused right after setup, so the scanner is released before the trigger is
        // sent.
        ActivityController<MainViewActivity> controller = Robolectric.buildActivity(MainViewActivity.class).setup().pause();
        // False means the screen did not consume the trigger key, so no read was started.
        assertFalse(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)));
        controller.stop().destroy();
    }
}
