/*
 * Main screen after login: it shows the current season and turns a scanned barcode into an
 * InventoryActivity launch in the matching mode. Barcodes come from either the camera scanner
 * result or the EMDK scanner callback. startActivityByBarcode checks products first, then product
 * groups, and falls back to not-found, passing the barcode under EXTRA_BARCODE. Buttons also open
 * manual entry, the product list and the inventoried list. The EMDK wrapper observes the
 * lifecycle, is given this activity as listener on each resume and sees key events before the
 * superclass.
 */
package com.norvolin.inventory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.joanzapata.iconify.widget.IconButton;
import com.norvolin.base.barcodescanner.BarcodeScanContract;
import com.norvolin.base.emdk.EMDKScannerListener;
import com.norvolin.base.emdk.EMDKWrapper;
import com.norvolin.base.helpers.TimeHelper;
import com.norvolin.base.views.widgets.NorvolinDialog;
import com.norvolin.inventory.R;
import com.norvolin.inventory.models.Season;

import java.util.ArrayList;

public class MainViewActivity extends AbstractInventoryActivity implements EMDKScannerListener {

    /**
     * InventoryActivity reads the scanned barcode from its intent under this key.
     */
    public static String EXTRA_BARCODE = "MainViewActivity.Extra.Barcode";

    @BindView(R.id.label_season_title)
    TextView labelSeasonTitle;

    @BindView(R.id.emdk_barcode_scan_button)
    IconButton emdkSoftButton;

    private EMDKWrapper emdkWrapper;

    @OnClick(R.id.button_camera_barcode_scan)
    public void onCameraScanButtonClicked() {

        this.startCameraBarcodeScanner();
    }

    /**
     * Skipped when no season is set, leaving the label as laid out; otherwise it shows the
     * localized heading, a new line, and the start and end dates in TimeHelper's simple format.
     */
    private void setSeasonTitle() {

        Season currentSeason = this.appHandler.getCurrentSeason();

        if (currentSeason != null) {

            this.labelSeasonTitle.setText(String.format(getString(R.string.activity_main_season_title) + "\n %s - %s", TimeHelper.getSimpleFormat(currentSeason.getSeasonStartDate()), TimeHelper.getSimpleFormat(currentSeason.getSeasonEndDate())));
            Logger.e(currentSeason.toJsonString());
        }
    }

    private void startInventoryFromListActivity(String barcode) {

        Intent inventoryProductIntent = new Intent(this, InventoryActivity.class);
        inventoryProductIntent.putExtra(EXTRA_BARCODE, barcode);
        inventoryProductIntent.putExtra(InventoryActivity.EXTRA_MODE, InventoryActivity.MODE_PRODUCT_FROM_LIST_ADD);
        this.startActivity(inventoryProductIntent);
    }

    private void startInventoryNotFoundActivity(String barcode) {

        Intent inventoryProductNotFoundIntent = new Intent(this, InventoryActivity.class);
        inventoryProductNotFoundIntent.putExtra(EXTRA_BARCODE, barcode);
        inventoryProductNotFoundIntent.putExtra(InventoryActivity.EXTRA_MODE, InventoryActivity.MODE_PRODUCT_NOT_FOUND);
        this.startActivity(inventoryProductNotFoundIntent);
    }

    private void startInventoryProductGroupActivity(String barcode) {

        Intent inventoryProductFromGroupIntent = new Intent(this, InventoryActivity.class);
        inventoryProductFromGroupIntent.putExtra(EXTRA_BARCODE, barcode);
        inventoryProductFromGroupIntent.putExtra(InventoryActivity.EXTRA_MODE, InventoryActivity.MODE_PRODUCT_GROUP_ADD);
        this.startActivity(inventoryProductFromGroupIntent);
    }

    /**
     * Only successful results are handled; a cancelled scan returns without doing anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode != Activity.RESULT_OK) {

            return;
        }

        switch (requestCode) {

            // Result of the camera barcode scanner
            case REQUEST_CAMERA_SCANNER:

                emdkWrapper.keepHandlerReferenceOverNextOnDestroy();

                // Get the list of barcodes from the intent content
                ArrayList<String> barcodes = intent.getStringArrayListExtra(BarcodeScanContract.RESULT_BARCODE_ARRAY_LIST);

                // Only the first barcode in the list is used; any others in the result are
                // ignored.
                this.startActivityByBarcode(barcodes.get(0));

                break;

            default:

                // Any other request code that arrives with RESULT_OK throws.
                throw new IllegalStateException("Not valid request code");
        }
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation; finish runs only on the positive button, and the negative
        // button does nothing.
        infoDialog = new NorvolinDialog(this, this.getString(R.string.activity_main_view_confirm_exit), "");

        infoDialog.build(new NorvolinDialog.DialogListener() {

            @Override
            public void onNegativeButtonClicked() {
            }

            @Override
            public void onPositiveButtonClicked() {

                finish();
            }
        });

        infoDialog.show();
    }

    @OnClick(R.id.button_choose_product)
    public void onChooseProductClicked() {

        Intent chooseProductFromListIntent = new Intent(this, ProductListActivity.class);
        this.startActivity(chooseProductFromListIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main_view);

        ButterKnife.bind(this);

        // The wrapper observes this activity's lifecycle; the soft scan button is hidden on
        // devices without EMDK support.
        emdkWrapper = EMDKWrapper.getInstance(this);
        this.getLifecycle().addObserver(this.emdkWrapper);

        if(!this.emdkWrapper.hasEmdkSupport()) {

            this.emdkSoftButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEMDKScannerResponse(String barcode) {

        this.startActivityByBarcode(barcode);
    }

    @OnClick(R.id.emdk_barcode_scan_button)
    public void onEmdkSoftButtonClicked() {

        emdkWrapper.onSoftKeyScan();
    }

    @OnClick(R.id.button_input_product)
    public void onInputProductClicked() {

        Intent inputProductIntent = new Intent(this, InventoryActivity.class);
        inputProductIntent.putExtra(InventoryActivity.EXTRA_MODE, InventoryActivity.MODE_PRODUCT_ADD);
        this.startActivity(inputProductIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The wrapper gets each key event first, and the superclass handles it only when the
        // wrapper returns false.
        return this.emdkWrapper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return this.emdkWrapper.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Registered on every resume so scans report to this activity again once it is back in the
        // foreground.
        emdkWrapper.registerListener(this);
        this.setSeasonTitle();
    }

    @OnClick(R.id.button_show_inventoried)
    public void onShowInventoryClicked() {

        Intent showInventoryIntent = new Intent(this, InventoriedListActivity.class);
        this.startActivity(showInventoryIntent);
    }

    /**
     * A product match wins over a group match: a barcode known as both a product and a group opens
     * MODE_PRODUCT_FROM_LIST_ADD. InventoryActivity repeats the matching lookup without a null
     * check, so the two lookups must agree.
     */
    protected void startActivityByBarcode(String barcode) {

        if (this.productDAO.findByBarcode(barcode) == null) {

            if (this.groupDAO.findByBarcode(barcode) == null) {

                this.startInventoryNotFoundActivity(barcode);

            } else {

                this.startInventoryProductGroupActivity(barcode);
            }

        } else {

            this.startInventoryFromListActivity(barcode);
        }
    }
}
