/*
 * Checks the main menu screen, opened in a fresh session with season 1 set: the season title text,
 * which screen each of its three buttons starts, and that back asks before closing. The click and
 * clickDialog helpers come from StartActivityTest, and each started intent is taken from the
 * activity's shadow in click order.
 */
package com.norvolin.inventory.activities;

import static com.norvolin.inventory.activities.StartActivityTest.click;
import static com.norvolin.inventory.activities.StartActivityTest.clickDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainViewActivityTest {

    private MainViewActivity activity;

    @Before
    public void setUp() {
        StartActivityTest.freshSession();
        InventoryApplicationHandler.getInstance().setCurrentSeason(
                StartActivityTest.season(1, "2020-01-01", "2099-12-31", 10));
        activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void showsSeasonTitleWithBothDates() {
        // Both season dates are shown as day.month.year without leading zeros, on the line after
        // the title.
        assertEquals("Inventory season\n 1.1.2020 - 31.12.2099",
                ((TextView) activity.findViewById(R.id.label_season_title)).getText().toString());
    }

    @Test
    public void buttonsOpenProductListTypedProductAndCountedList() {
        ShadowActivity shadow = shadowOf(activity);

        click(activity, R.id.button_choose_product);
        assertEquals(ProductListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        click(activity, R.id.button_input_product);
        Intent typed = shadow.getNextStartedActivity();
        assertEquals(InventoryActivity.class.getName(), typed.getComponent().getClassName());
        // The typed-product button must start the count screen in MODE_PRODUCT_ADD; the default of
        // -1 makes a missing extra fail the check.
        assertEquals(InventoryActivity.MODE_PRODUCT_ADD, typed.getIntExtra(InventoryActivity.EXTRA_MODE, -1));

        click(activity, R.id.button_show_inventoried);
        assertEquals(InventoriedListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosing() {
        activity.onBackPressed();
        // The negative button keeps the screen open, and a second back answered with the positive
        // button then finishes it.
        clickDialog(R.id.dialog_negative_button);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        clickDialog(R.id.dialog_positive_button);
        assertTrue(activity.isFinishing());
    }
}
