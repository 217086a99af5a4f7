/*
 * Scan source that reports every available SimulatedDevice instance synchronously from startScan
 * and reports completion when finishScan is called.
 */
package app.ble;

import android.content.Context;
import android.util.Log;

class SimulationAdapter extends ScanAdapter {

    private boolean scanPending = false;

    SimulationAdapter(Context context, String name, ScanListener listener) {

        super(context, name, listener);
    }

    @Override
    boolean isSupported() {
        return true;
    }


    @Override
    void startScan() {

        scanPending = true;

        for (Thermometer t : SimulatedDevice.getInstances()) {

            Log.d("SimulationAdapter", String.format("Device <%s> is %savailable", t.getName(), t.isAvailable() ? "" : "not "));

            // Devices are reported during startScan itself, so ScanCoordinator must clear its
            // results before calling it.
            if (t.isAvailable())
                getListener().onDeviceFound(this, t);
        }
    }

    @Override
    boolean finishScan() {

        int error = 0;
        boolean result = false;

        if (scanPending) {

            scanPending = false;
            result = true;
        } else {
            // Calling finishScan without a pending scan reports error -1, which ScanCoordinator
            // counts as a failure.
            error = -1;
        }

        getListener().onAdapterScanComplete(this, error, SimulatedDevice.getInstances().size());

        return result;
    }
}
