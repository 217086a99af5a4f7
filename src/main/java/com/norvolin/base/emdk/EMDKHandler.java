/*
 * Drives the device barcode scanner through the EMDK library and passes each accepted read to one
 * registered EMDKScannerListener. The constructor asks for the EMDKManager, which arrives later
 * through onOpened; onOpened stores it, fetches the BarcodeManager and runs onResume, which gets
 * the default scanner, enables it, sets the trigger type and the three decoders. onPause and
 * onDestroy undo this through deInitScanner: onPause releases only the barcode feature, while
 * onDestroy releases the whole manager. startScan and stopScan start or cancel a read on the held
 * scanner, and onData filters each read before a small AsyncTask hands the data to the listener on
 * the main thread.
 */
package com.norvolin.base.emdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;

/**
 * EMDK Communicator  is being set up here.
 */
class EMDKHandler implements EMDK, EMDKManager.EMDKListener, Scanner.DataListener {

    private static final String TAG = "EMDKHandler";
    /**
     * Matched by String.matches against the whole label type name, so CODE128 passes but any
     * longer name that only contains it does not.
     */
    private static final String SUPPORTED_BARCODE_FORMATS = "CODE128|CODE39|EAN13";

    private EMDKEventListener       eventListener;
    private EMDKManager             emdkManager     = null;
    private BarcodeManager          barcodeManager  = null;
    private Scanner                 scanner         = null;
    private EMDKScannerListener     listener;

    /**
     * Static so the nested AsyncDataUpdate can reset them; together with scannedData this holds
     * the last accepted read for the duplicate check until that read is delivered.
     */
    static String scannedTimeStamp  = "";
    static String scannedData       = "";



    EMDKHandler(Activity context, EMDKEventListener emdkEventListener){
        // Until the manager arrives through onOpened, emdkManager stays null and onResume returns
        // early; a failed request is only logged.
        EMDKResults results = EMDKManager.getEMDKManager(context.getApplicationContext(), this);
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            Log.d(TAG, "EMDKManager object request failed!");
        }
        eventListener = emdkEventListener;
    }


    /**
     * Does nothing while a scanner is held, or while barcodeManager is not set (before onOpened,
     * after onPause), so callers may invoke it repeatedly.
     */
    private void initScanner() {
        if (scanner == null && barcodeManager != null) {
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            if (scanner != null) {
                scanner.addDataListener(this);
                try {
                    scanner.enable();
                } catch (ScannerException e) {
                    Log.d(TAG, "Could not onResume scanner: " + e.getLocalizedMessage());
                }
            } else {
                Log.d(TAG, "Failed to initialize the scanner device.");
            }
        }
    }


    /**
     * The pending read is cancelled and the scanner disabled before the data listener is removed
     * and the device released. The registered EMDKScannerListener is also dropped, so a caller
     * must register again after a pause.
     */
    private void deInitScanner() {
        if (scanner != null) {
            try {
                scanner.cancelRead();
                scanner.disable();
            } catch (ScannerException e) {
                Log.d(TAG, "Could not onPause scanner: " + e.getLocalizedMessage());
            }
            scanner.removeDataListener(this);
            listener = null;
            try {
                scanner.release();
            } catch (ScannerException e) {
                Log.d(TAG, "Could not release scanner: " + e.getLocalizedMessage());
            }
            scanner = null;
        }
    }

    @Override
    public final void onClosed() {
        // Called by EMDK when the manager closes: drops the barcode manager, releases the manager
        // and then tells the wrapper, which discards itself.
        if (emdkManager != null) {
            if (barcodeManager != null) {
                barcodeManager = null;
            }
            emdkManager.release();
            emdkManager = null;
        }
        eventListener.onClosed();
        Log.d(TAG, "EMDK closed unexpectedly!");
    }

    @Override
    public final void onData(ScanDataCollection scanDataCollection) {
        // Only a collection with exactly one ScanData passes; an empty or multi-result collection
        // is ignored without a log.
        if (!isValid(scanDataCollection)) return;

        ScanDataCollection.ScanData scanData = scanDataCollection.getScanData().get(0);
        // An unsupported label type is only logged; the read still goes on to the duplicate check.
        if (!isSupportedFormat(scanData)) {
            Log.e(TAG, "Unsupported format:" + scanData.getLabelType().name() + " for data:" + scanData.getData());
        }
        // A read is accepted only if both its timestamp and its data differ from the last accepted
        // read that is still pending. Example: pending read is data A at time t1; A at t2 is
        // rejected because the data matches, B at t1 because the timestamp matches, and only B at
        // t2 passes.
        if (!isUniqueResult(scanData)) {
            Log.e(TAG, "Duplicate read as data and timestamp are the same. Reject this read.");
        } else {
            scannedTimeStamp = scanData.getTimeStamp();
            scannedData = scanData.getData();
            // Each read gets a new task, which carries the listener held at this moment.
            final AsyncDataUpdate task = new AsyncDataUpdate();
            task.listener = this.listener;
            task.execute(scannedData);
        }
    }

    @Override
    public final void onDestroy() {
        // Full teardown: the scanner and the whole EMDKManager are released, so onResume on this
        // handler returns early from then on.
        deInitScanner();
        if (barcodeManager != null) {
            barcodeManager = null;
        }
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
    }

    @Override
    public final void onOpened(EMDKManager emdkManager) {
        Log.d(TAG, "EMDK opened");
        // onResume runs here because a lifecycle resume that came before the manager opened
        // returned early.
        this.emdkManager = emdkManager;
        barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        onResume();
    }

    @Override
    public final void onPause() {
        deInitScanner();
        if (barcodeManager != null) {
            barcodeManager = null;
        }
        if (emdkManager != null) {
            // Only the barcode feature is released; emdkManager is kept so the next onResume can
            // fetch a new BarcodeManager.
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    @Override
    public final void onResume() {
        if (emdkManager == null) {
            return;
        }
        // Fetched again on every resume because onPause set it to null.
        barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        initScanner();
        // If initScanner got no scanner, setTrigger and setDecoders each try it once more before
        // doing nothing.
        setTrigger();
        setDecoders();
    }

    @Override
    public final void registerListener(EMDKScannerListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean startScan() {
        // The scanner is acquired on demand if resume could not get it. The result is false when
        // no scanner is held or read() throws.
        if (scanner == null) {
            initScanner();
        }
        if (scanner != null) {
            try {
                scanner.read();
                return true;
            } catch (ScannerException e) {
                Log.d(TAG, "Could not execute scan: " + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean stopScan() {
        // Returns false when no scanner is held, so the wrapper does not report the key as
        // handled.
        if (scanner != null) {
            try {
                scanner.cancelRead();
                return true;
            } catch (ScannerException e) {
                Log.d(TAG, "Could not stop scan: " + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }


    private void setTrigger() {
        if (scanner == null) {
            initScanner();
        }
        if (scanner != null) {
            scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;
        }
    }

    private void setDecoders() {
        if (scanner == null) {
            initScanner();
        }
        if (scanner != null) {
            try {
                // The whole config is read, changed and written back; the three decoders enabled
                // are the same three label types that SUPPORTED_BARCODE_FORMATS accepts.
                ScannerConfig config = scanner.getConfig();
                config.decoderParams.ean13.enabled = true;
                config.decoderParams.code39.enabled = true;
                config.decoderParams.code128.enabled = true;
                scanner.setConfig(config);
            } catch (ScannerException e) {
                Log.d(TAG, "Could not set scanner decoders: " + e.getLocalizedMessage());
            }
        }
    }

    private boolean isUniqueResult(ScanDataCollection.ScanData data) {
        return !data.getTimeStamp().equals(scannedTimeStamp) && !data.getData().equals(scannedData);
    }

    private boolean isValid(ScanDataCollection scanDataCollection) {
        return scanDataCollection.getScanData() != null && scanDataCollection.getScanData().size() == 1;
    }

    private boolean isSupportedFormat(ScanDataCollection.ScanData data) {
        return data.getLabelType().name().matches(SUPPORTED_BARCODE_FORMATS);
    }

    /**
     * Asynchronous task for data updates from the EMDK scanner event to the app itself.
     */
    private static class AsyncDataUpdate extends AsyncTask<String, Void, String> {
        /**
         * Copied from the handler when the task is created, so a listener registered afterwards
         * does not get this read.
         */
        protected EMDKScannerListener listener;

        protected String doInBackground(String... inScanCode) {
            return inScanCode[0];
        }

        protected void onPostExecute(String inScanCode) {
            // Null or empty data is dropped. After delivery, the stored last read is cleared, so
            // scanning the same barcode again is accepted.
            if(inScanCode != null && inScanCode.length() > 0) {
                listener.onEMDKScannerResponse(inScanCode);
                scannedTimeStamp = "";
                scannedData = "";
            }
        }
    }
}
