/*
 * Screen for editing one pending inventoried product picked from the list. The list activity
 * stores the product in the application handler and starts this activity with
 * EXTRA_EDIT_INVENTORIED, and onCreate then fills the views from that product. Saving can come
 * from the menu item or the button. It validates the amount, writes the amount, a fresh timestamp
 * and the comment back into the same object, and hands the object to the request builder. It then
 * clears the handler's editable product and closes the screen.
 */
package com.norvolin.inventory.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;

import java.text.ParseException;

public class EditInventoryActivity extends AbstractInventoryActivity {

    @BindView(R.id.label_product_barcode) TextView labelProductBarcode;
    @BindView(R.id.label_product_name) TextView labelProductName;
    @BindView(R.id.input_product_amount) EditText inputProductAmount;
    @BindView(R.id.input_product_comment) EditText inputProductComment;
    @BindView(R.id.button_save) Button buttonSave;

    /**
     * The handler's own object, edited in place; it stays null when onCreate found no edit extra
     * or the handler held no product.
     */
    private InventoriedProduct editableInventoriedProduct;

    private void editInventoriedProduct() {

        // Invalid amount text shows a warning and returns before anything is changed; the parse
        // below repeats the one in validateFields to get the value.
        if (!validateFields()) return;

        // Double.parseDouble throws only NumberFormatException, so a ParseException comes from one
        // of the other calls. In that case it is logged and the screen stays open.
        try {

            double amount = Double.parseDouble(inputProductAmount.getText().toString());

            editableInventoriedProduct.setAmount(amount);
            editableInventoriedProduct.setInventoriedDate(appHandler.getTimeStamp());
            editableInventoriedProduct.setComment(inputProductComment.getText().toString());

            requestBuilder.updateInventoriedProduct(editableInventoriedProduct);

            // Once the product is saved, the handler no longer holds it, so initViewInventoryEdit
            // would find nothing to load.
            appHandler.setEditableInventoriedProduct(null);

            showSuccessToast(R.string.inventory_product_inventoried_success);

            finish();

        } catch (ParseException e) {
            Logger.e(e.toString());
        }

    }

    private void initViewInventoryEdit() {

        // With no product in the handler, the views keep their layout defaults.
        if (appHandler.getEditableInventoriedProduct() == null) return;

        editableInventoriedProduct = appHandler.getEditableInventoriedProduct();

        Logger.e(editableInventoriedProduct.toJsonString());

        // A barcode of "0" hides the barcode label instead of showing the digit.
        if (editableInventoriedProduct.getBarcode().equals("0")) {
            labelProductBarcode.setVisibility(View.GONE);
        } else {
            labelProductBarcode.setText(editableInventoriedProduct.getBarcode());
        }

        labelProductName.setText(editableInventoriedProduct.getName());

        inputProductComment.setText(editableInventoriedProduct.getComment());

        // String.valueOf on a double always shows a decimal part; for example, an amount of 3
        // appears as "3.0".
        String inventoriedAmount = String.valueOf(editableInventoriedProduct.getAmount());
        inputProductAmount.setText(inventoriedAmount);

        String unit = editableInventoriedProduct.getUnit();

        // The unit is shown as a hint, which appears only once the amount field is emptied.
        inputProductAmount.setHint(unit);
        inputProductAmount.requestFocus();

    }

    /**
     * Returns true when the amount text parses as a double. For example, "2.5" passes, while "",
     * "abc" and "1,5" fail and show a warning toast.
     */
    private boolean validateFields() {

        try {

            Double.parseDouble(inputProductAmount.getText().toString());

        } catch (NumberFormatException e) {
            Logger.e(e.toString());
            showWarningToast(R.string.inventory_give_numeric_value);
            return false;
        }

        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        ButterKnife.bind(this);

        // Only the presence of the extra is checked; its boolean value is never read.
        if (getIntent().hasExtra(InventoriedListActivity.EXTRA_EDIT_INVENTORIED))
            initViewInventoryEdit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.inventory_save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The save item runs the same path as the button, and every item still passes on to super.
        switch (item.getItemId()) {
            case R.id.save:
                editInventoriedProduct();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    @OnClick(R.id.button_save)
    void saveButtonClicked() {
        editInventoriedProduct();
    }

}
