/*
 * Base for a scan source used by DeviceManager2: startScan begins a scan and finishScan ends it.
 * Results go back through the ScanListener given at construction, with one onDeviceFound call per
 * device and one onAdapterScanComplete call per finished scan.
 */
package app.ble;

import android.content.Context;

abstract class ScanAdapter {

    // Interfaces --------------------------------------------------------------------------------

    interface ScanListener {

        /**
         * A non-zero error marks the whole scan failed in ScanCoordinator, which does not use
         * count.
         */
        void onAdapterScanComplete(ScanAdapter adapter, int error, int count);

        void onDeviceFound(ScanAdapter adapter, Device2 device);
    }

    private final Context context;
    private final String name;
    private final ScanListener listener;

    ScanAdapter(Context context, String name, ScanListener listener) {

        this.context = context;
        this.name = name;
        this.listener = listener;
    }

    abstract boolean isSupported();

    abstract void startScan();

    abstract boolean finishScan();


    protected final Context getContext() {
        return this.context;
    }

    protected final ScanListener getListener() {
        return this.listener;
    }

    protected final String getName() {
        return this.name;
    }
}
