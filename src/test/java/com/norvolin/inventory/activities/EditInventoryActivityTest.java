/*
 * Robolectric test of editing a queued, unsent count. It queues one item with the list test's
 * helpers, opens the list and taps the row, then builds the editor from the intent the list
 * started. It checks that the editor shows the queued amount, unit and comment. A non-numeric
 * amount gives a toast and keeps the editor open. A valid save finishes the editor and rewrites
 * that same queued request instead of adding one.
 */
package com.norvolin.inventory.activities;

import static com.norvolin.inventory.activities.StartActivityTest.toastText;
import static com.norvolin.inventory.activities.InventoriedListActivityTest.openList;
import static com.norvolin.inventory.activities.InventoriedListActivityTest.queue;
import static com.norvolin.inventory.activities.InventoriedListActivityTest.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.utils.InventoryRequestBuilder;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditInventoryActivityTest {

    @Before
    public void setUp() {
        // Installed before the queue is touched or any screen is built; tearDown removes it so
        // later test classes start without it.
        AndroidKeyStoreProvider.install();
        // An empty queue keeps earlier tests' items out of queued() and out of the list, so
        // position 0 and index 0 are this test's item.
        new InventoryRequestBuilder(RuntimeEnvironment.getApplication()).deleteAllRequests();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void tapOnUnsentItemEditsItsAmountAndCommentAndRefusesNonNumbers() throws Exception {
        // queue sets amount 2, unit "pcs" and comment "shelf 3", which the editor's fields are
        // expected to show below.
        KaukevaItem item = queue(new KaukevaItem(new Product()), "Coffee 500 g", "2024-05-01T10:00:00Z", 1);
        InventoriedListActivity list = openList();
        ListView listView = list.findViewById(R.id.listView);
        // A click on position 0 stands for a tap on the only row; the list answers by starting the
        // editor, read back on the next line.
        listView.performItemClick(null, 0, 0);

        Intent intent = shadowOf(list).getNextStartedActivity();
        // Building from the captured intent gives the editor exactly the extras the list put in
        // it.
        EditInventoryActivity editor = Robolectric.buildActivity(EditInventoryActivity.class, intent).setup().get();
        EditText amount = editor.findViewById(R.id.input_product_amount);
        EditText comment = editor.findViewById(R.id.input_product_comment);
        // The amount stored as the number 2 comes back formatted as "2.0", and the unit appears as
        // the field's hint rather than its text.
        assertEquals("2.0", amount.getText().toString());
        assertEquals("pcs", amount.getHint().toString());
        assertEquals("shelf 3", comment.getText().toString());

        amount.setText("two");
        editor.findViewById(R.id.button_save).performClick();
        assertEquals("Enter a number", toastText());
        // Still not finishing shows the rejected input left the editor open for another try.
        assertFalse(editor.isFinishing());

        shadowOf(Looper.getMainLooper()).idle(); // the save button takes the next click after this
        amount.setText("5.5");
        comment.setText("back room");
        editor.findViewById(R.id.button_save).performClick();

        assertTrue(editor.isFinishing());
        // The same guid at index 0 and a queue size of 1 show that saving replaced the queued
        // request rather than queuing a second one.
        InventoriedProduct saved = queued().get(0);
        assertEquals(item.getGuid(), saved.getGuid());
        assertEquals(5.5, saved.getAmount(), 0);
        assertEquals("back room", saved.getComment());
        assertEquals(1, queued().size());
    }
}
