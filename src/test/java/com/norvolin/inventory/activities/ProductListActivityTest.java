/*
 * Robolectric test of the product list screen. Three products are stored out of name order and
 * shown sorted by name. Search filters by name regardless of case ("TEA") or by part of a barcode
 * ("0011"). Tapping a row opens the count screen in product-from-list mode with the row's barcode
 * and makes that product current. Async work runs inline and the main looper is idled in setUp, so
 * the list is filled when each test starts.
 */
package com.norvolin.inventory.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.utils.database.ProductDAO;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    private ProductListActivity activity;
    private RecyclerView list;

    /**
     * Also used by the scan test to store a product with these fields.
     */
    public static Product product(int id, String barcode, String name, String unit, double price) {
        Product p = new Product();
        p.setId(id);
        p.setBarcode(barcode);
        p.setName(name);
        p.setUnit(unit);
        p.setPrice(price);
        return p;
    }

    @Before
    public void setUp() {
        StartActivityTest.freshSession();
        // A current season is set before the screen is built.
        InventoryApplicationHandler.getInstance().setCurrentSeason(
                StartActivityTest.season(1, "2020-01-01", "2099-12-31", 10));
        ProductDAO.getInstance(RuntimeEnvironment.getApplication()).replaceProducts(new ArrayList<>(Arrays.asList(
                product(2, "6410000000028", "Tea 100 bags", "pcs", 3.5),
                product(1, "6410000000011", "Coffee 500 g", "pcs", 4.95),
                product(3, "6410000000035", "Flour 2 kg", "kg", 2.1))));
        // Set before the screen is built so its loading runs inline; the idle after setup then
        // delivers the loaded rows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.rvProducts);
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    private String rows() {
        // A RecyclerView binds rows only after measure and layout; row(i) finds only rows laid out
        // inside this 320 by 470 area, so all the rows shown must fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Names are each followed by ';', so three rows read as "A;B;C;".
            names.append(((TextView) row(i).findViewById(R.id.product_list_item_name)).getText()).append(';');
        }
        return names.toString();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRowAndExpectCountScreenFor(int row, String barcode, String name) {
        // The tap must open the count screen with the row's barcode and make that row's product
        // the current one.
        row(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InventoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(InventoryActivity.MODE_PRODUCT_FROM_LIST_ADD, intent.getIntExtra(InventoryActivity.EXTRA_MODE, -1));
        assertEquals(barcode, intent.getStringExtra(MainViewActivity.EXTRA_BARCODE));
        assertEquals(name, InventoryApplicationHandler.getInstance().getCurrentProduct().getName());
    }

    @Test
    public void listsProductsByNameAndTapOpensCountScreen() {
        assertEquals("Coffee 500 g;Flour 2 kg;Tea 100 bags;", rows());

        // In name order row 1 is Flour, so the barcode and the price 2.1 are Flour's.
        tapRowAndExpectCountScreenFor(1, "6410000000035", "Flour 2 kg");
        assertEquals(2.1, InventoryApplicationHandler.getInstance().getCurrentProduct().getPrice(), 0);
    }

    @Test
    public void searchFiltersByNameOrBarcodeAndTapOpensFilteredProduct() {
        SearchView search = activity.findViewById(R.id.action_search);

        search.setQuery("TEA", false);
        // Upper-case "TEA" still finds "Tea 100 bags".
        assertEquals("Tea 100 bags;", rows());

        // "0011" appears only in Coffee's barcode, so Coffee is then the only row, at position 0.
        search.setQuery("0011", false);
        assertEquals("Coffee 500 g;", rows());
        tapRowAndExpectCountScreenFor(0, "6410000000011", "Coffee 500 g");

        // An empty query brings back all three rows in name order.
        search.setQuery("", false);
        assertEquals("Coffee 500 g;Flour 2 kg;Tea 100 bags;", rows());
    }
}
