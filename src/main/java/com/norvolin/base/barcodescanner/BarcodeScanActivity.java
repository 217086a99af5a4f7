/*
 * Runs the barcode scanning screen. It reads launch options from the intent, picks either the EMDK
 * hardware scanner or the camera view, and passes decoded strings to the presenter. The presenter
 * owns the list and calls back into this view to update rows, the toolbar count, and the flash and
 * pause controls. onCreate creates the presenter before building the adapter and scanner, because
 * both hold it. Codes arrive from BarcodeScanCallback for the camera, from EMDKWrapper through the
 * listener registered in onResume, and from the manual entry dialog. Sending returns the list as
 * an ArrayList extra with RESULT_OK and finishes the activity.
 */
package com.norvolin.base.barcodescanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.client.android.BeepManager;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norvolin.base.R;
import com.norvolin.base.emdk.EMDKWrapper;

import java.util.ArrayList;

public class BarcodeScanActivity extends AppCompatActivity implements BarcodeScanContract.View {

    @BindView(R.id.barcode_view_container) RelativeLayout barcodeScanViewContainer;
    @BindView(R.id.barcode_list_container) LinearLayout barcodeListContainer;
    @BindView(R.id.scanner_codes) RecyclerView barcodesRecyclerView;
    @BindView(R.id.action_scan) IconButton scanButton;
    @BindView(R.id.action_flash) IconButton flashButton;
    @BindView(R.id.action_pause) IconButton pauseButton;
    @BindView(R.id.action_send) IconButton sendButton;
    @BindView(R.id.barcode_pause_overlay) IconTextView pauseOverlay;

    protected BarcodeScanContract.Presenter presenter;

    /**
     * Starts as true but is overwritten from the intent in initializeScanView, where a missing
     * extra gives false, which is single-scan mode.
     */
    private boolean continuousScan = true;

    private DecoratedBarcodeViewWrapper barcodeView;
    private EMDKWrapper emdkWrapper;
    private BarcodeAdapter barcodeAdapter;
    private BeepManager beepManager;

    /**
     * Checked by the flash button handler, so the presenter's flash state only toggles on devices
     * that report a camera flash.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void initializeCameraScanner() {
        barcodeView.setView((DecoratedBarcodeView) findViewById(R.id.barcode_scanner_view));
        BarcodeCallback barcodeScanCallback = new BarcodeScanCallback(presenter);
        // In continuous mode every accepted code is added and the list stays visible. In single
        // mode the list and send button are hidden and one decode is requested; itemAdded then
        // returns the result at once.
        if (continuousScan) {
            barcodeView.decodeContinuous(barcodeScanCallback);
        }
        else {
            barcodeListContainer.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            barcodeView.decodeSingle(barcodeScanCallback);
        }
    }

    private void initializeEmdkScanner() {
        // The hardware scanner needs no camera preview, so the list is stretched to fill the
        // screen, the camera container and camera-only buttons are hidden, and the soft scan
        // button is shown.
        barcodeListContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        barcodesRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        barcodeScanViewContainer.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        scanButton.setVisibility(View.VISIBLE);
    }

    private void initializeRecyclerViewAndAdapter() {
        barcodeAdapter = new BarcodeAdapter(presenter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        barcodesRecyclerView.setLayoutManager(layoutManager);
        barcodesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        barcodesRecyclerView.setHasFixedSize(true);
        barcodesRecyclerView.setAdapter(barcodeAdapter);
    }

    private void initializeScanView() {
        // Read before a scanner is chosen, because initializeCameraScanner branches on this flag.
        continuousScan = getIntent().getBooleanExtra(BarcodeScanContract.PARAM_CONTINUOUS_SCAN, false);

        boolean forceCameraScanner = getIntent().getBooleanExtra(BarcodeScanContract.PARAM_CAMERA_SCAN, false);

        // The EMDK scanner is used whenever the device supports it, unless the caller forces the
        // camera with PARAM_CAMERA_SCAN set to true.
        if (emdkWrapper.hasEmdkSupport() && !forceCameraScanner) {
            initializeEmdkScanner();
        }
        else {
            initializeCameraScanner();
        }
    }

    private void popUpEditText() {
        // Camera decoding stays paused while the dialog is open. The dismiss listener resumes it
        // after accept, cancel or back alike, unless the user has paused scanning.
        barcodeView.pause();

        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.barcode_input_code));
        builder.setView(input);

        // Set action buttons
        builder.setPositiveButton(getText(R.string.base_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Trimmed before it reaches the presenter. The accept button is only enabled once
                // the field holds more than spaces.
                String text = input.getText().toString().trim();
                presenter.onBarcodeScanResult(text);
            }
        });
        builder.setNegativeButton(getText(R.string.base_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (pauseOverlay.getVisibility() != View.VISIBLE) {
                    barcodeView.resume();
                }
            }
        });
        final AlertDialog dialog = builder.create();

        // Asks for the soft keyboard to open with the dialog so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // show() must come before the getButton calls below, because AlertDialog creates its
        // buttons only when it is shown.
        dialog.show();

        // Disable accept button until editable has something in it
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Re-checked after every edit. For example, "  " trims to empty and keeps
                    // accept disabled, while " 123 " enables it and is later sent as "123".
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
                }
            });
        input.requestFocus();
    }

    private void setParameterData() {
        // Lets the caller pre-fill the list. Items are appended straight to the presenter's list
        // with no notify call and, unlike addItem, without skipping duplicates. They still appear
        // because this runs in onCreate, before RecyclerView first reads the count.
        ArrayList<String> barcodeStringList = getIntent().getStringArrayListExtra(BarcodeScanContract.RESULT_BARCODE_ARRAY_LIST);

        if (barcodeStringList != null && !barcodeStringList.isEmpty()) {
            presenter.getItems().addAll(barcodeStringList);
        }
    }

    private void setScannerHeader() {
        String header = getIntent().getStringExtra(BarcodeScanContract.PARAM_SCANNER_HEADER);
        // A null or empty header falls back to the default title string.
        setTitle(header == null || header.isEmpty() ? getString(R.string.barcode_default_title) : header);
    }

    @Override
    public void confirmRemove(final String item, final int position) {
        // Called after the presenter has already removed the item. Undo puts the same string back
        // at its old position through addItem, which refuses it if that code has been scanned
        // again in the meantime.
        String deleteInfo = getString(R.string.barcode_item_deleted);

        Snackbar.make(findViewById(R.id.snackbar_container), deleteInfo, Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.barcode_undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.addItem(position, item);
                    }
                }).show();
    }

    @Override
    public void createPresenter() {
        if (presenter == null) {
            // The null check keeps a presenter that was assigned to the protected field
            // beforehand.
            presenter = new BarcodeScanPresenter(this);
        }
    }

    @Override
    public void disableFlash() {
        flashButton.setText(getString(R.string.icon_flash_on));
        flashButton.setTextColor(getResources().getColor(R.color.gray_dark));
        flashButton.setEnabled(false);
    }

    @Override
    public void enableFlash() {
        flashButton.setTextColor(getResources().getColor(R.color.white));
        flashButton.setEnabled(true);
    }

    @Override
    public void flashOff() {
        flashButton.setText(getString(R.string.icon_flash_on));
        barcodeView.setTorchOff();
    }

    @Override
    public void flashOn() {
        flashButton.setText(getString(R.string.icon_flash_off));
        barcodeView.setTorchOn();
    }

    @Override
    public void itemAdded() {
        // Reached only when the presenter accepted a new, non-duplicate item. New items go to
        // index 0, so scrolling to the top brings the new one into view.
        beepManager.playBeepSoundAndVibrate();
        barcodesRecyclerView.scrollToPosition(0);

        if (!continuousScan) {
            // In single-scan mode the first accepted code is returned right away.
            onSendButtonClicked();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        barcodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyItemInserted(int position) {
        barcodeAdapter.notifyItemInserted(position);
        // The subtitle reads "<label>: n", with n taken from the count after the insert.
        setToolbarSubtitle(String.format("%s: %s", getString(R.string.barcode_items_read), presenter.getItemCount()));
    }

    @Override
    public void notifyItemRemoved(int position) {
        barcodeAdapter.notifyItemRemoved(position);
        setToolbarSubtitle(String.format("%s: %s", getString(R.string.barcode_items_read), presenter.getItemCount()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);

        ButterKnife.bind(this);

        createPresenter();

        // Both wrappers are added as lifecycle observers, so they receive this activity's
        // lifecycle events without explicit calls here.
        emdkWrapper = EMDKWrapper.getInstance(this);
        getLifecycle().addObserver(emdkWrapper);

        barcodeView = new DecoratedBarcodeViewWrapper();
        getLifecycle().addObserver(barcodeView);

        beepManager = new BeepManager(this);
        beepManager.setVibrateEnabled(true);

        initializeRecyclerViewAndAdapter();
        // Runs after the adapter exists and before setParameterData, so the subtitle set at the
        // end also counts items loaded from the intent.
        initializeScanView();

        setParameterData();
        setScannerHeader();
        setToolbarSubtitle(String.format("%s: %s", getString(R.string.barcode_items_read), presenter.getItemCount()));
    }

    @OnClick(R.id.action_scan)
    public void onEmdkSoftButtonClicked() {
        emdkWrapper.onSoftKeyScan();
    }

    @OnClick(R.id.action_flash)
    public void onFlashButtonClicked() {
        if (hasFlash()) {
            presenter.onFlashButtonClicked();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // EMDKWrapper handles each key event first, and the default handling runs only if it
        // returns false.
        return (emdkWrapper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (emdkWrapper.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event));
    }

    @OnClick(R.id.action_keyboard)
    public void onKeyboardButtonClicked() {
        // Below API 23 the manual entry dialog is not opened and a short toast is shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, "Toiminto ei tuettu.", Toast.LENGTH_SHORT).show();
        }
        else {
            popUpEditText();
        }
    }

    @OnClick(R.id.action_pause)
    public void onPauseButtonClicked() {
        presenter.onPauseButtonClicked();
    }

    @OnClick(R.id.barcode_pause_overlay)
    public void onPauseOverlayClicked() {
        // Tapping the overlay does the same as the pause button, so tapping it while paused
        // resumes scanning.
        presenter.onPauseButtonClicked();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the presenter, as an EMDKScannerListener, again on every resume so that
        // hardware scan results reach it.
        emdkWrapper.registerListener(presenter);
    }

    @OnClick(R.id.action_send)
    public void onSendButtonClicked() {
        Intent returnIntent = new Intent();
        // A new ArrayList is built because putStringArrayListExtra takes an ArrayList, while
        // getItems returns a List.
        ArrayList<String> barcodeStringList = new ArrayList<>(presenter.getItems());
        returnIntent.putStringArrayListExtra(BarcodeScanContract.RESULT_BARCODE_ARRAY_LIST, barcodeStringList);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void pauseScanning() {
        pauseButton.setTextColor(getResources().getColor(R.color.green));
        pauseButton.setText(getString(R.string.icon_play));
        // The overlay's visibility also serves as the paused flag that the dismiss listener in
        // popUpEditText checks before resuming the camera.
        pauseOverlay.setVisibility(View.VISIBLE);
        barcodeView.pause();
    }

    @Override
    public void resumeScanning() {
        pauseButton.setTextColor(getResources().getColor(R.color.white));
        pauseButton.setText(getString(R.string.icon_pause));
        pauseOverlay.setVisibility(View.GONE);
        barcodeView.resume();
    }

    protected void setToolbarSubtitle(String subTitle) {
        // Single-scan mode shows no item-count subtitle.
        if (!continuousScan) {
            return;
        }
        try {
            // getSupportActionBar returns null when the theme has no action bar, and the catch
            // turns that case into a log entry.
            getSupportActionBar().setSubtitle(subTitle);
        }
        catch (NullPointerException ignored) {
            Log.e(getClass().getSimpleName(), "Could not set supportActionBar subtitle");
        }
    }

    @Override
    public void showScannerReadyToast() {
        Toast.makeText(this, getText(R.string.emdk_scanner_ready), Toast.LENGTH_SHORT).show();
    }
}
