/*
 * Covers the count screen in each of its four start modes: a typed product, a product from the
 * list, a product group and an unknown barcode. setUp prepares a fresh session, a season, one
 * product and one group. Each test starts the activity with a mode and an optional barcode, fills
 * the fields, saves, and reads the single queued request as raw JSON, so stored field names and
 * class names are checked exactly. The last test checks the order in which the field checks fail.
 */
package com.norvolin.inventory.activities;

import static com.norvolin.inventory.activities.StartActivityTest.click;
import static com.norvolin.inventory.activities.StartActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvolin.base.network.RestRequest;
import com.norvolin.base.utils.database.RequestQueueDAO;
import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.utils.database.GroupDAO;
import com.norvolin.inventory.utils.database.ProductDAO;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {

    /**
     * Set by start; every helper below reads views from it, so start must run first in each test.
     */
    private InventoryActivity activity;

    @Before
    public void setUp() {
        // freshSession comes from StartActivityTest; the season helper is given 1 as its first
        // argument, and saveAndGetQueued expects 1 in inventorySeason of every queued item.
        StartActivityTest.freshSession();
        InventoryApplicationHandler.getInstance().setCurrentSeason(
                StartActivityTest.season(1, "2020-01-01", "2099-12-31", 10));
        // One product, priced 4.95, backs the list mode, and the group with id 2 backs the group
        // mode.
        ProductDAO.getInstance(RuntimeEnvironment.getApplication()).replaceProducts(new ArrayList<>(Collections.singletonList(
                ProductListActivityTest.product(1, "6410000000011", "Coffee 500 g", "pcs", 4.95))));
        ProductGroup group = new ProductGroup();
        group.setId(2);
        group.setBarcode("2000000000025");
        group.setName("Baking");
        GroupDAO.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdate(group);
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    private void start(int mode, String barcode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InventoryActivity.class)
                .putExtra(InventoryActivity.EXTRA_MODE, mode);
        // A null barcode leaves the extra unset rather than storing null in it.
        if (barcode != null) {
            intent.putExtra(MainViewActivity.EXTRA_BARCODE, barcode);
        }
        activity = Robolectric.buildActivity(InventoryActivity.class, intent).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The unit is a spinner position; the tests store position 1 as kg and position 2 as g. The
     * comment is always shelf 3, which saveAndGetQueued checks as changeComment.
     */
    private void fill(String name, int unit, String amount, String price) {
        ((EditText) view(R.id.input_product_name)).setText(name);
        ((Spinner) view(R.id.input_product_unit)).setSelection(unit);
        ((EditText) view(R.id.input_product_amount)).setText(amount);
        ((EditText) view(R.id.input_product_price)).setText(price);
        ((EditText) view(R.id.input_product_comment)).setText("shelf 3");
    }

    /** Saves with the button and returns the only queued item, checked to be queued under its guid. */
    private JsonObject saveAndGetQueued(String className) {
        // The toast, the finishing state and a queue of exactly one request are all required
        // before the body is parsed.
        click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.inventory_product_inventoried_success), toastText());
        assertTrue(activity.isFinishing());
        List<RestRequest> queue = new RequestQueueDAO(activity).findAll();
        assertEquals(1, queue.size());
        assertEquals(className, queue.get(0).getClassName());
        JsonObject item = new JsonParser().parse(queue.get(0).getBody()).getAsJsonObject();
        // The request's id must equal the item's guid, so the queued entry can be found later by
        // guid.
        assertEquals(queue.get(0).getId(), item.get("guid").getAsString());
        assertEquals("shelf 3", item.get("changeComment").getAsString());
        assertEquals(1, item.get("userId").getAsInt());
        assertEquals(1, item.get("inventorySeason").getAsInt());
        return item;
    }

    @Test
    public void typedProductSavesLocationItemWithoutBarcode() {
        start(InventoryActivity.MODE_PRODUCT_ADD, null);
        assertEquals(activity.getString(R.string.activity_add_product_title), activity.getTitle().toString());
        assertEquals(View.GONE, view(R.id.label_product_title).getVisibility());
        assertEquals(View.GONE, view(R.id.label_product_barcode).getVisibility());

        fill("Milk", 1, "2.5", "1.2");
        JsonObject item = saveAndGetQueued("LocationItem");

        // A typed product is stored with barcode 0 because none was given, and spinner position 1
        // is stored as kg.
        assertEquals("0", item.get("barcode").getAsString());
        assertEquals("Milk", item.get("name").getAsString());
        assertEquals("kg", item.get("unit").getAsString());
        assertEquals(2.5, item.get("quantity").getAsDouble(), 0);
        assertEquals(1.2, item.get("price").getAsDouble(), 0);
    }

    @Test
    public void productFromListSavesKaukevaItemWithTheProductsData() {
        start(InventoryActivity.MODE_PRODUCT_FROM_LIST_ADD, "6410000000011");
        assertEquals(activity.getString(R.string.activity_inventory_product_title), activity.getTitle().toString());
        assertEquals("Coffee 500 g", text(R.id.label_product_title));
        assertEquals("6410000000011", text(R.id.label_product_barcode));
        assertEquals(View.GONE, view(R.id.input_product_name).getVisibility());
        assertEquals(View.GONE, view(R.id.input_product_unit).getVisibility());
        assertEquals(View.GONE, view(R.id.input_product_price).getVisibility());
        // In list mode the product's unit becomes the amount hint and the name, unit and price
        // inputs are hidden, so only amount and comment are filled.
        assertEquals("pcs", ((EditText) view(R.id.input_product_amount)).getHint().toString());

        ((EditText) view(R.id.input_product_amount)).setText("7");
        ((EditText) view(R.id.input_product_comment)).setText("shelf 3");
        JsonObject item = saveAndGetQueued("KaukevaItem");

        assertEquals("6410000000011", item.get("barcode").getAsString());
        assertEquals("Coffee 500 g", item.get("name").getAsString());
        // The product's id 1 is stored under antellKaukevaProduct, and the price 4.95 comes from
        // the product, not from an input.
        assertEquals(1, item.get("antellKaukevaProduct").getAsInt());
        assertEquals(7, item.get("quantity").getAsDouble(), 0);
        assertEquals(4.95, item.get("price").getAsDouble(), 0);
    }

    @Test
    public void productGroupSavesClassifiedItemWithTypedNameAndPrice() {
        start(InventoryActivity.MODE_PRODUCT_GROUP_ADD, "2000000000025");
        assertEquals(activity.getString(R.string.activity_add_product_to_group_title), activity.getTitle().toString());
        assertEquals("Baking", text(R.id.label_product_title));
        assertEquals("2000000000025", text(R.id.label_product_barcode));

        // Group mode keeps the name and price inputs, so the typed Cocoa and 0.8 are stored next
        // to the group's id 2 and its barcode.
        fill("Cocoa", 2, "3", "0.8");
        JsonObject item = saveAndGetQueued("ClassifiedItem");

        assertEquals(2, item.get("productGroupId").getAsInt());
        assertEquals("2000000000025", item.get("barcode").getAsString());
        assertEquals("Cocoa", item.get("name").getAsString());
        assertEquals("g", item.get("unit").getAsString());
        assertEquals(0.8, item.get("price").getAsDouble(), 0);
    }

    @Test
    public void barcodeNotFoundSavesLocationItemWithTheBarcodeFromTheMenu() {
        start(InventoryActivity.MODE_PRODUCT_NOT_FOUND, "123");
        assertEquals(activity.getString(R.string.common_product_not_found), activity.getTitle().toString());
        assertEquals(View.GONE, view(R.id.label_product_title).getVisibility());
        assertEquals("123", text(R.id.label_product_barcode));

        fill("Salt", 0, "4", "0.5");
        // Saves through the options menu instead of the button, and the barcode 123 from the
        // intent is stored as given.
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        List<RestRequest> queue = new RequestQueueDAO(activity).findAll();
        assertEquals("LocationItem", queue.get(0).getClassName());
        assertEquals("123", new JsonParser().parse(queue.get(0).getBody()).getAsJsonObject().get("barcode").getAsString());
    }

    @Test
    public void checksWarnOnTheFirstFailingFieldAndQueueNothing() {
        start(InventoryActivity.MODE_PRODUCT_ADD, null);

        // Each step corrects the field that failed the step before, so each toast shows the first
        // failing check: a one-letter name, then an empty amount, then a price written with a
        // comma.
        fill("A", 0, "x", "x");
        click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.product_add_failure_too_short_name), toastText());

        fill("AB", 0, "", "x");
        click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.inventory_give_numeric_value_for_amount), toastText());

        // The amount 3 passes, and 1,5 with its comma is the value the price check must reject.
        fill("AB", 0, "3", "1,5");
        click(activity, R.id.button_save);
        assertEquals(activity.getString(R.string.inventory_give_numeric_value_for_price), toastText());

        assertFalse(activity.isFinishing());
        // None of the failed attempts may leave anything in the queue.
        assertEquals(0, new RequestQueueDAO(activity).findAll().size());
    }
}
