/*
 * Lets the user record one inventory count for a listed product, a product group or an unknown
 * barcode, and passes it on as an inventoried item. onCreate binds the views, then initView reads
 * the mode and barcode from the launching intent, picks one of four screen layouts that hide or
 * fill fields, and stores the mode in currentMode. Saving, from either the save button or the save
 * menu item, runs validateInputs first and inventoryProduct only when validation passes.
 * inventoryProduct reads currentMode again to choose the item type and fields, hands the item to
 * requestBuilder, shows a success toast and finishes. The product, productGroup and barcode fields
 * set in initView are the state the save path later relies on.
 */
package com.norvolin.inventory.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.InventoriedProduct;
import com.norvolin.inventory.models.Product;
import com.norvolin.inventory.models.ProductGroup;
import com.norvolin.inventory.models.inventoried.ClassifiedItem;
import com.norvolin.inventory.models.inventoried.KaukevaItem;
import com.norvolin.inventory.models.inventoried.LocationItem;

import java.text.ParseException;

public class InventoryActivity extends AbstractInventoryActivity {

    /**
     * Mode values passed under EXTRA_MODE; initView dispatches on them and inventoryProduct
     * branches on the stored copy, so a new value needs handling in both places.
     */
    public static final int MODE_PRODUCT_ADD = 0;
    public static final int MODE_PRODUCT_NOT_FOUND = 1;
    public static final int MODE_PRODUCT_GROUP_ADD = 2;
    public static final int MODE_PRODUCT_FROM_LIST_ADD = 3;

    public static final String EXTRA_MODE = "InventoryActivity.Mode";

    @BindView(R.id.label_product_title)
    TextView labelProductTitle;

    @BindView(R.id.label_product_barcode)
    TextView labelBarcode;

    @BindView(R.id.input_product_name)
    EditText inputProductName;

    @BindView(R.id.input_product_unit)
    Spinner inputProductUnit;

    @BindView(R.id.input_product_amount)
    EditText inputAmount;

    @BindView(R.id.input_product_price)
    EditText inputPrice;

    @BindView(R.id.input_product_comment)
    EditText inputComment;

    @BindView(R.id.button_save)
    Button buttonSave;

    /**
     * Set only in MODE_PRODUCT_FROM_LIST_ADD by the barcode lookup; inventoryProduct wraps it in a
     * KaukevaItem.
     */
    private Product product;

    /**
     * Set only in MODE_PRODUCT_GROUP_ADD; supplies both the ClassifiedItem and its group id.
     */
    private ProductGroup productGroup;

    /**
     * Copy of the intent mode, kept so the save path can choose the item type without reading the
     * intent again.
     */
    private int currentMode;

    /**
     * Written onto LocationItem records in the not-found and manual-add modes.
     */
    private String barcode;

    private int getCurrentMode() {

        return this.currentMode;
    }

    private void initView() {

        Intent intent = this.getIntent();

        // Without the mode extra the layout is left as inflated and currentMode keeps its field
        // default of 0, the value of MODE_PRODUCT_ADD.
        if (intent.hasExtra(EXTRA_MODE)) {

            int extraMode = intent.getIntExtra(EXTRA_MODE, 0);
            barcode = "0"; //0 = product doesn't have barcode

            if (intent.hasExtra(MainViewActivity.EXTRA_BARCODE)) {

                barcode = intent.getStringExtra(MainViewActivity.EXTRA_BARCODE);
            }

            // Each branch adjusts the same layout; hiding the name input also removes it from
            // validation, since validateInputs checks the name only while it is VISIBLE.
            switch (extraMode) {

                case MODE_PRODUCT_ADD:

                    initViewWithAddProduct();
                    break;

                case MODE_PRODUCT_FROM_LIST_ADD:

                    initViewWithProductFromListAdd(barcode);
                    break;

                case MODE_PRODUCT_GROUP_ADD:

                    initViewWithProductGroupAdd(barcode);
                    break;

                case MODE_PRODUCT_NOT_FOUND:

                    initViewWithProductNotFound(barcode);
                    break;

                default:

                    // An unknown mode throws here, before setCurrentMode runs.
                    throw new IllegalStateException("Not valid mode for InventoryActivity");
            }

            // Stored after the switch, so only a mode that one of the cases accepted is kept.
            this.setCurrentMode(extraMode);
        }
    }

    private void initViewWithAddProduct() {

        this.setTitle(R.string.activity_add_product_title);
        this.labelProductTitle.setVisibility(View.GONE);
        this.labelBarcode.setVisibility(View.GONE);
    }

    private void initViewWithProductFromListAdd(String barcode) {

        // MainViewActivity opens this mode only after the same lookup found a product, so the
        // result is used without a null check.
        this.product = this.productDAO.findByBarcode(barcode);

        this.setTitle(R.string.activity_inventory_product_title);
        this.labelBarcode.setText(barcode);
        this.labelProductTitle.setText(this.product.getName());
        // Name, unit and price come from the stored product, so their inputs are hidden; price is
        // preset to 0 so that the price parse in validateInputs and inventoryProduct succeeds.
        this.inputProductName.setVisibility(View.GONE);
        this.inputProductUnit.setVisibility(View.GONE);
        this.inputPrice.setVisibility(View.GONE);
        this.inputPrice.setText("0");
        // The unit spinner is hidden, so the product's own unit is shown as the amount hint
        // instead.
        this.inputAmount.setHint(this.product.getUnit());
    }

    private void initViewWithProductGroupAdd(String barcode) {

        // MainViewActivity opens this mode only when the product lookup failed and this group
        // lookup succeeded.
        this.productGroup = this.groupDAO.findByBarcode(barcode);

        this.setTitle(R.string.activity_add_product_to_group_title);
        this.labelProductTitle.setText(this.productGroup.getName());
        this.labelBarcode.setText(barcode);
    }

    /**
     * Name, unit, amount and price stay visible so the user describes the unknown item by hand.
     */
    private void initViewWithProductNotFound(String barcode) {

        this.setTitle(R.string.common_product_not_found);
        this.labelProductTitle.setVisibility(View.GONE);
        this.labelBarcode.setText(barcode);
    }

    /**
     * Bound to button_save through InventoryActivity_ViewBinding; runs the same validate-then-save
     * path as the save menu item.
     */
    @OnClick(R.id.button_save)
    void saveButtonClicked() {

        try {

            if (validateInputs()) {

                inventoryProduct();
            }

        } catch (ParseException e) {

            // A ParseException from inventoryProduct is only logged; the activity stays open with
            // its inputs intact.
            Logger.e("Invalid date format");
        }

    }

    /**
     * Parses amount and price without catching NumberFormatException, so it must run only after
     * validateInputs returned true.
     */
    private void inventoryProduct() throws ParseException {

        double amount = Double.parseDouble(inputAmount.getText().toString());
        double price = Double.parseDouble((inputPrice.getText().toString()));

        InventoriedProduct inventoriedProduct;

        // The stored product supplies name, unit and barcode, so only amount, date, comment, user
        // and season are set, and this branch never calls setPrice.
        if (this.getCurrentMode() == MODE_PRODUCT_FROM_LIST_ADD) {

            inventoriedProduct = new KaukevaItem(this.product);

            inventoriedProduct.setAmount(amount);
            inventoriedProduct.setInventoriedDate(this.appHandler.getTimeStamp());
            inventoriedProduct.setComment(inputComment.getText().toString());
            inventoriedProduct.setUserId(this.appHandler.getCurrentUser().getId());
            inventoriedProduct.setInventorySeason(this.appHandler.getCurrentSeason().getId());

        } else {

            // Group items take name and unit from the inputs plus the group id; price, user and
            // season are set after the inner if/else.
            if (this.getCurrentMode() == MODE_PRODUCT_GROUP_ADD) {

                inventoriedProduct = new ClassifiedItem(this.productGroup);

                inventoriedProduct.setProductGroupId(this.productGroup.getId());
                inventoriedProduct.setAmount(amount);
                inventoriedProduct.setInventoriedDate(this.appHandler.getTimeStamp());
                inventoriedProduct.setComment(inputComment.getText().toString());
                inventoriedProduct.setUnit(inputProductUnit.getSelectedItem().toString());
                inventoriedProduct.setName(inputProductName.getText().toString());

            } else {

                // Both modes build the same LocationItem, which receives the barcode from the
                // intent, or "0" for manual add.
                if(this.getCurrentMode() == MODE_PRODUCT_NOT_FOUND) {

                    inventoriedProduct = new LocationItem();

                } else if(this.getCurrentMode() == MODE_PRODUCT_ADD) {

                    inventoriedProduct = new LocationItem();

                } else {

                    inventoriedProduct = null;

                    requestBuilder.saveInventoriedProduct(inventoriedProduct);
                    this.showSuccessToast(R.string.inventory_product_inventoried_success);
                    this.finish();
                    return;
                }

                inventoriedProduct.setAmount(amount);
                inventoriedProduct.setBarcode(this.barcode);
                inventoriedProduct.setName(inputProductName.getText().toString());
                inventoriedProduct.setInventoriedDate(this.appHandler.getTimeStamp());
                inventoriedProduct.setUnit(inputProductUnit.getSelectedItem().toString());
                inventoriedProduct.setComment(inputComment.getText().toString());
            }

            // Shared by the group and LocationItem branches; for example a price input of "12.5"
            // is stored as 12.5.
            inventoriedProduct.setPrice(price);
            inventoriedProduct.setUserId(this.appHandler.getCurrentUser().getId());
            inventoriedProduct.setInventorySeason(this.appHandler.getCurrentSeason().getId());
        }

        // Saving, the toast and finish run in this order, so the screen closes after one record.
        requestBuilder.saveInventoriedProduct(inventoriedProduct);
        this.showSuccessToast(R.string.inventory_product_inventoried_success);
        this.finish();
    }

    private void setCurrentMode(int currentMode) {

        this.currentMode = currentMode;
    }

    /**
     * Returns true only when the name, if visible, has at least two characters and both amount and
     * price parse as doubles; an empty field fails because parsing an empty string throws.
     */
    private boolean validateInputs() {

        int warningMessage;

        if (this.inputProductName.getVisibility() == View.VISIBLE && this.inputProductName.length() < 2) {

            warningMessage = R.string.product_add_failure_too_short_name;

        } else {

            // warningMessage is set before each parse, so a NumberFormatException leaves it naming
            // the field that failed: amount "3" with price "abc" shows the price warning.
            warningMessage = R.string.inventory_give_numeric_value_for_amount;

            try {

                double amount = Double.parseDouble(this.inputAmount.getText().toString());

                warningMessage = R.string.inventory_give_numeric_value_for_price;

                double price = Double.parseDouble(this.inputPrice.getText().toString());

                return true;

            } catch (NumberFormatException e) {

                // Do nothing
            }
        }

        this.showWarningToast(warningMessage);

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_inventory);

        // Views must be bound before initView touches them.
        ButterKnife.bind(this);

        this.initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.inventory_save_menu, menu);

        return true;
    }


    /**
     * Runs the same validate-then-save path as saveButtonClicked, then returns the superclass
     * result for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.save) {

            if (validateInputs()) {

                try {

                    this.inventoryProduct();

                } catch (ParseException e) {

                    Logger.e("Invalid date format");
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
