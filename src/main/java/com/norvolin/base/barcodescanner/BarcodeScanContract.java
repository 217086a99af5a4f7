/*
 * Collects the intent keys, the accepted barcode format pattern, and the interfaces through which
 * the scan activity (View), its presenter and the list rows talk to each other. The presenter
 * receives scan results both as an EMDKScannerListener and as a BarcodeResultListener.
 */
package com.norvolin.base.barcodescanner;

import com.norvolin.base.emdk.EMDKScannerListener;

import java.util.List;

public class BarcodeScanContract {
    public static final String PARAM_CAMERA_SCAN = "PARAM_CAMERA_SCAN";
    public static final String PARAM_CONTINUOUS_SCAN = "PARAM_CONTINUOUS_SCAN";
    public static final String PARAM_SCANNER_HEADER = "PARAM_SCANNER_HEADER";
    public static final String RESULT_BARCODE_ARRAY_LIST = "RESULT_BARCODE_ARRAY_LIST";
    /**
     * BarcodeScanCallback uses this as a regular expression against the decoder's format name, so
     * each entry must match that name exactly.
     */
    public static final String SUPPORTED_BARCODE_FORMATS = "CODE_128|CODE_39|EAN_13";

    public interface View {
        void confirmRemove(String item, int position);
        void createPresenter();
        void disableFlash();
        void enableFlash();
        void flashOff();
        void flashOn();
        void itemAdded();
        void notifyDataSetChanged();
        void notifyItemInserted(int position);
        void notifyItemRemoved(int position);
        void pauseScanning();
        void resumeScanning();
        void showScannerReadyToast();
    }

    public interface Presenter extends EMDKScannerListener, BarcodeResultListener {
        /**
         * In BarcodeScanPresenter, false means the item was a duplicate and was not inserted.
         */
        boolean addItem(int position, String item);
        boolean addItem(String item);
        String getItem(int position);
        int getItemCount();
        List<String> getItems();
        void onBindBarcodeScanRowViewAtPosition(int position, final BarcodeScanViewRow viewHolder);
        void onFlashButtonClicked();
        void onItemRemove(int position);
        void onPauseButtonClicked();
        String removeItem(int position);
    }

    public interface BarcodeResultListener {
        void onBarcodeScanResult(String data);
    }

    public interface BarcodeScanViewRow {
        void setText(String text);
    }

}
