/*
 * Base activity for the inventory screens. onCreate fills the protected helper fields: the
 * application handler, the product and group data access objects and the response helper come from
 * getInstance calls, while the request builder is created new for each activity. Subclasses can
 * use these fields only after calling super.onCreate. The class also launches the camera barcode
 * scanner, whose result comes back to onActivityResult under REQUEST_CAMERA_SCANNER.
 */
package com.norvolin.inventory.activities;

import android.content.Intent;
import android.os.Bundle;

import com.norvolin.base.activities.AbstractActivity;
import com.norvolin.base.barcodescanner.BarcodeScanActivity;
import com.norvolin.base.barcodescanner.BarcodeScanContract;
import com.norvolin.base.helpers.ResponseHelper;
import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.utils.InventoryRequestBuilder;
import com.norvolin.inventory.utils.database.GroupDAO;
import com.norvolin.inventory.utils.database.ProductDAO;

public class AbstractInventoryActivity extends AbstractActivity {

    /**
     * The scanner's result returns to the starting activity with this request code, so a subclass
     * matches on it in onActivityResult.
     */
    public static final int REQUEST_CAMERA_SCANNER = 0xC0DE;

    protected GroupDAO groupDAO;
    protected InventoryApplicationHandler appHandler;
    protected ProductDAO productDAO;
    protected InventoryRequestBuilder requestBuilder;
    protected ResponseHelper responseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeUtils();
    }

    private void initializeUtils() {
        appHandler = InventoryApplicationHandler.getInstance();
        productDAO = ProductDAO.getInstance(this);
        groupDAO = GroupDAO.getInstance(this);
        // This is the only helper built per activity; the other four are obtained through
        // getInstance.
        requestBuilder = new InventoryRequestBuilder(this);
        responseHelper = ResponseHelperImplementation.getInstance(this);
    }

    protected void startCameraBarcodeScanner() {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        // Setting this extra to true asks the scanner activity to scan with the camera.
        intent.putExtra(BarcodeScanContract.PARAM_CAMERA_SCAN, true);
        startActivityForResult(intent, REQUEST_CAMERA_SCANNER);
    }

}
