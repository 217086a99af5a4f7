/*
 * Scans for Bluetooth LE devices and hands each new one to a ScanAdapter listener. The BleScanner
 * constructor runs initAdapter, which CompatScanner extends to build the platform LeScanCallback.
 * startScan clears the per-scan state and calls startNativeScan; the callback parses each
 * advertisement and passes those with manufacturer data id 886 to onDeviceFound; finishScan stops
 * the scan and reports the count. seenAddresses and foundCount are reset only in startScan, while
 * the scanning flag keeps a running scan from starting twice and lets finishScan tell whether
 * anything was stopped.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

abstract class BleScanner extends ScanAdapter {
    protected BluetoothAdapter adapter;
    private int foundCount;
    private Set<String> seenAddresses;
    private boolean scanning = false;

    /**
     * Leaves adapter null when the Bluetooth system service is missing, the default adapter is
     * null, or LE is unavailable; an adapter that exists but is disabled is kept after a toast,
     * and isSupported then reports false.
     */
    protected void initAdapter() {
        if (getContext().getSystemService(Context.BLUETOOTH_SERVICE) != null) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
            if (this.adapter != null && this.adapter.isEnabled()) {
                if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(getContext(), "Bluetooth LE is not available", Toast.LENGTH_SHORT).show();
                    this.adapter = null;
                    return;
                }
            } else {
                Toast.makeText(getContext(), "Bluetooth is not enabled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    abstract boolean startNativeScan();

    abstract void stopNativeScan();

    /**
     * Always returns a CompatScanner.
     */
    static ScanAdapter create(Context context, ScanAdapter.ScanListener listener, boolean filterResults) {
        return new CompatScanner(context, listener);
    }

    private BleScanner(Context context, String name, ScanAdapter.ScanListener listener) {
        super(context, name, listener);
        this.adapter = null;
        this.seenAddresses = new HashSet<>();
        // Runs while the subclass is still being constructed, so an overriding initAdapter sees
        // none of the subclass's own field initializers yet.
        initAdapter();
    }

    private void logScanRecord(ScanRecord scanRecord) {
        String recordStr = scanRecord.toString();
        Log.i("BLEAdapter", String.format("Scan Record: %s", recordStr));
    }

    protected void onDeviceFound(BluetoothDevice device, ScanRecord scanRecord) {
        Log.d("TIMING", "Device detected: " + device.getAddress());
        // Addresses are compared as strings; a repeat within the same scan is logged and dropped
        // before counting, so foundCount counts distinct addresses.
        if (this.seenAddresses.contains(device.getAddress())) {
            Log.d("BLEAdapter", String.format("Device with address %s has already been discovered", device.getAddress()));
            return;
        }
        Log.v("BLEAdapter", String.format("New device: %s", device.getAddress()));
        this.seenAddresses.add(device.getAddress());
        this.foundCount++;
        BleDevice bleDevice = new BleDevice(getContext(), device, null);
        Log.v("BLEAdapter", String.format("Device Name: %s", device.getName()));
        if (scanRecord != null) {
            Log.v("BLEAdapter", "Device was found as the result of a scan");
            handleScanRecord(scanRecord);
        } else {
            Log.v("BLEAdapter", "Device was not found as the result of a scan");
        }
        getListener().onDeviceFound(this, bleDevice);
    }

    protected void handleScanRecord(ScanRecord scanRecord) {
        if (scanRecord != null) {
            logScanRecord(scanRecord);
        }
    }

    @Override
    boolean isSupported() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    @Override
    final void startScan() {
        if (!isSupported()) {
            Toast.makeText(getContext(), "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
        } else if (!this.scanning) {
            // scanning is set before startNativeScan and then replaced by its result, so a failed
            // native start leaves the scanner idle and a later startScan may try again.
            this.foundCount = 0;
            this.scanning = true;
            this.seenAddresses.clear();
            this.scanning = startNativeScan();
        }
    }

    @Override
    final boolean finishScan() {
        // The listener is notified on every call: code 0 and true when a running scan was stopped,
        // -1 and false otherwise, with the count from the most recent startScan.
        int errCode = -1;
        boolean finished = false;
        if (this.scanning) {
            stopNativeScan();
            this.scanning = false;
            errCode = 0;
            finished = true;
        }
        getListener().onAdapterScanComplete(this, errCode, this.foundCount);
        return finished;
    }

    private static class CompatScanner extends BleScanner {
        /**
         * Assigned during the BleScanner constructor through initAdapter; the field has no
         * initializer, which would otherwise run afterwards and reset it to null.
         */
        private BluetoothAdapter.LeScanCallback scanCallback;

        CompatScanner(Context c, ScanAdapter.ScanListener listener) {
            super(c, "Bluetooth LE Scanner(Compat)", listener);
        }

        // Only devices advertising manufacturer data under id 886 are reported.
        private boolean hasManufacturerData(ScanRecord scanRecord) {
            return scanRecord.getManufacturerSpecificData(886) != null;
        }

        @Override
        protected void initAdapter() {
            super.initAdapter();
            this.scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecordBytes) {
                    // The callback receives raw advertisement bytes, which are parsed into a
                    // ScanRecord before filtering.
                    ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
                    if (CompatScanner.this.hasManufacturerData(scanRecord)) {
                        CompatScanner.this.onDeviceFound(device, scanRecord);
                    }
                }
            };
        }

        @Override
        protected boolean startNativeScan() {
            Log.d("BLEAdapter(Compat)", "COMPAT SCAN STARTED");
            // Returns false without starting when the adapter is missing or disabled, which
            // startScan stores as its scanning state.
            return isSupported() && this.adapter.startLeScan(this.scanCallback);
        }

        @Override
        protected void stopNativeScan() {
            if (isSupported()) {
                this.adapter.stopLeScan(this.scanCallback);
            }
        }
    }
}
