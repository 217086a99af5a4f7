/*
 * Singleton device registry that runs scans across a set of ScanAdapters and publishes registry
 * and scan events as local broadcasts. ScanCoordinator starts each adapter and receives found
 * devices and per-adapter completion through ScanAdapter.ScanListener. It adds new devices to both
 * the devices list and the address map. When every adapter has reported completion, it settles the
 * connection state of idle devices and broadcasts scan completion. A timeout posted on a Handler
 * ends the scan by asking each adapter to finish, and SimulationAdapter reports completion at that
 * moment.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class DeviceManager2 extends DeviceManager {
    // Statics -----------------------------------------------------------------------------------
    private static DeviceManager2 instance;


    /**
     * Synchronized so concurrent first calls build one instance. Later calls ignore both
     * arguments, so a null context throws only before the instance exists, and testMode is fixed
     * by the first call.
     */
    private static synchronized DeviceManager createOrGetInstance (Context context, boolean testMode) {

        if (instance == null) {

            if (context == null)
                throw new IllegalArgumentException("Context is null");

            // 129 = BLE adapter (0x1) | simulation adapter (0x80)
            instance = new DeviceManager2(context.getApplicationContext(), 129, testMode);
        }

        return instance;
    }

    // -------------------------------------------------------------------------------------------

    private PowerManager.WakeLock wakeLock;

    /**
     * Keyed by getIdentifier(); addDevice and forgetDevice keep it in step with the devices list.
     */
    private final Map<String, Device2> devicesByAddress = new ConcurrentHashMap<>();


    private final List<Device2> devices = new CopyOnWriteArrayList<>();
    private final Map<Integer, ScanAdapter> adapters = new HashMap<>();

    private Context context;
    private boolean testMode;
    private ScanCoordinator scanner;

    private DeviceManager2(Context context, int mngrType, boolean testMode) {

        this.context = context;
        // The partial wake lock is acquired as soon as the manager is built, before any scan.
        initWakeLock();
        this.testMode = testMode;
        // ScanCoordinator's constructor puts adapters into the adapters map, which already exists
        // here because field initializers run before the constructor body.
        this.scanner = new ScanCoordinator(context, mngrType);
        initScanner();
    }


    private boolean sendIntent(Intent intent) {
        // Unlike DeviceBase.sendIntent, this adds no timestamp extra.
        return LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    static DeviceManager getInstance2 (Context context) {

        return createOrGetInstance(context, false);
    }

    private void broadcastError (String msg) {

        Intent i = new Intent("uk.co.etiltd.thermalib.dscnerr")
                .putExtra("uk.co.etiltd.thermalib.dscnerrmsg", msg);

        sendIntent(i);
    }

    private void initWakeLock() {

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyWakelockTag");
        wakeLock.acquire();
    }

    private void initScanner() {


    }

    @Override
    public Device2 getDevice (String address) {

        // Returns null for an address never added or already forgotten.
        return devicesByAddress.get(address);
    }


    @Override
    public Object addListener(Listener listener, String tag) {

        // The receiver is returned as an opaque token; pass the same object to removeListener.
        DeviceEventReceiver receiver = new DeviceEventReceiver(listener, tag);
        BroadcastHelper.registerReceiver(getContext(), receiver);
        return receiver;
    }

    @Override
    public List<Device2> getDevices() {
        // Returns the live copy-on-write list, which callers can iterate while scans add devices;
        // changes made through it bypass devicesByAddress.
        return this.devices;
    }

    @Override
    public void removeListener(Object receiver) {

        BroadcastHelper.unregisterReceiver(getContext(), receiver);
    }

    @Override
    public boolean startScan(int duration) {
        Log.d("TIMING", "Scan started");
        // ScanCoordinator throws IllegalStateException if a scan is running, so true is returned
        // only when a new scan has started.
        scanner.startScan(duration);

        return true;
    }

    @Override
    public boolean forgetDevice(Device2 device) {

        // Membership uses equals, so an equal but distinct object is accepted and its identifier
        // removes the stored map entry.
        boolean result = this.devices.contains(device);

        if (result) {

            // Only a CONNECTED device is disconnected first; a device still CONNECTING is removed
            // without that call.
            if (device.isReady()) {

                device.disconnect();
            }

            this.devices.remove(device);
            this.devicesByAddress.remove(device.getIdentifier());
            // The deletion broadcast carries the identifier and transport type because the device
            // can no longer be found by address.
            onDeviceDeleted(device);
        }

        return result;
    }

    protected void onDeviceAdded(Device2 device) {

        Intent i = new Intent("uk.co.etiltd.thermalib.dnew")
                .putExtra("uk.co.etiltd.thermalib.daddr", device.getIdentifier());
        sendIntent(i);
    }

    protected void onDeviceDeleted(Device2 device) {

        Intent i = new Intent("uk.co.etiltd.thermalib.ddel")
                .putExtra("uk.co.etiltd.thermalib.daddr", device.getIdentifier())
                .putExtra("uk.co.etiltd.thermalib.dtrntyp", device.getTransportType());
        sendIntent(i);
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * completedAdapters holds the adapters that have completed the current scan. The scan is over
     * when its size equals the number registered.
     */
    class ScanCoordinator implements ScanAdapter.ScanListener {
        /**
         * Created on the thread that calls startScan, which needs a Looper; the timeout then runs
         * on that thread.
         */
        private Handler handler;

        private List<ScanAdapter> completedAdapters = new ArrayList<>();
        private List<Device2> foundDevices = new ArrayList<>();
        /**
         * Set to 1 on any adapter failure and never incremented, so scan completion reports 0 or
         * 1.
         */
        private int errorCount = 0;
        /**
         * Set by startScan and cleared only by finishScan, which the timeout calls; until then
         * startScan refuses to begin another scan.
         */
        public boolean scanning = false;

        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {

                finishScan();
            }
        };

        ScanCoordinator(Context context, int mngrType) {

            initAdapters(context, mngrType);
        }

        private void initAdapters(Context context, int mngrType) {

            // Bit 0x1 adds the BLE adapter under key 1 and bit 0x80 adds the simulation adapter
            // under key 128, the transport type SimulatedDevice reports; 129 adds both.
            if ((mngrType & 0x1) != 0) {

                DeviceManager2.this.adapters.put(1, BleScanner.create(context, this, testMode));
            }

            if ((mngrType & 0x80) != 0) {

                SimulationAdapter adapter = new SimulationAdapter(context, "SimulationAdapter", this);
                DeviceManager2.this.adapters.put(128, adapter);
            }
        }

        private void onScanFinished() {

            // Devices found in this scan become DISCONNECTED and the rest UNAVAILABLE, but a
            // CONNECTING or CONNECTED device keeps its state. Only DeviceBase devices can be
            // updated, and setConnectionState broadcasts each actual change.
            for (Device2 device : DeviceManager2.this.devices) {

                boolean found = foundDevices.contains(device);

                switch (device.getConnectionState()) {

                    case CONNECTING:
                    case CONNECTED:
                        break;
                    default:
                        if (device instanceof DeviceBase) {

                            ((DeviceBase) device).setConnectionState(
                                    found
                                            ? Device2.ConnectionState.DISCONNECTED
                                            : Device2.ConnectionState.UNAVAILABLE);
                        }
                        break;
                }
            }

            // The device count is the number of onDeviceFound calls in this scan, which can
            // include the same device more than once.
            DeviceManager2.this.notifyScanComplete(errorCount, foundDevices.size());
        }

        void resetScan() {

            // Results are cleared before the adapters start because an adapter may report devices
            // synchronously from startScan, as SimulationAdapter does.
            completedAdapters.clear();
            foundDevices.clear();
            errorCount = 0;

            for (ScanAdapter adapter : DeviceManager2.this.adapters.values()) {
                adapter.startScan();
            }
        }

        void startScan(int duration) {

            if (scanning)
                throw new IllegalStateException("startScanForDevices() called when scan already in progress");

            handler = new Handler();
            // duration is in seconds: a duration of 10 posts the timeout 10000 ms later.
            handler.postDelayed(timeoutTask, duration * 1000);
            scanning = true;
            foundDevices.clear();
            resetScan();
        }

        @Override
        public void onAdapterScanComplete(ScanAdapter adapter, int error, int count) {

            // A non-zero error marks the scan failed and sends a scan-error broadcast naming the
            // adapter, but the adapter still counts as completed.
            if (error != 0) {
                errorCount = 1;
                broadcastError(String.format("%s: scan failed: error %d", adapter.getName(), error));
            }

            completedAdapters.add(adapter);

            // With both adapters registered, the scan finishes on the second report; an adapter
            // that reports twice is counted twice.
            if (completedAdapters.size() == DeviceManager2.this.adapters.size()) {

                onScanFinished();
            }
        }

        @Override
        public void onDeviceFound(ScanAdapter adapter, Device2 device) {

            if (device != null) {

                // Every report is recorded for this scan, but only a device not already registered
                // is added and announced.
                foundDevices.add(device);

                if (!DeviceManager2.this.devices.contains(device)) {

                    DeviceManager2.this.addDevice(device);
                }
            }
        }

        boolean finishScan() {

            int completed = 0;

            // Only the first call per scan asks the adapters to finish; later calls return false
            // without contacting them.
            if (scanning) {
                scanning = false;

                for (ScanAdapter adapter : DeviceManager2.this.adapters.values()) {

                    if (adapter.finishScan())
                        ++completed;
                }

                // Removes a pending timeout when the scan ends before the timeout fires.
                if (handler != null) {
                    handler.removeCallbacks(timeoutTask);
                    handler = null;
                }
            }

            // True when at least one adapter had a scan to finish.
            return completed > 0;
        }

    }

    protected void addDevice(Device2 device) {

        // contains uses equals, which for DeviceBase compares class, getTransportType and model
        // name.
        if (!devices.contains(device)) {

            devices.add(device);

            // The map is keyed by getIdentifier, so two unequal devices with the same identifier
            // both stay in the list while the map keeps only the later one.
            devicesByAddress.put(device.getIdentifier(), device);
            onDeviceAdded(device);
        }
    }

    protected void notifyScanComplete(int errorCount, int deviceCount) {

        // Carries no address extra, so DeviceEventReceiver reports it through its own
        // notifyScanComplete path.
        Intent i = new Intent("uk.co.etiltd.thermalib.dscncmplt")
                .putExtra("uk.co.etiltd.thermalib.dscnok", errorCount == 0)
                .putExtra("uk.co.etiltd.thermalib.dcount", deviceCount)
                .putExtra("uk.co.etiltd.thermalib.dscnerrnum", errorCount);
        sendIntent(i);
    }

}
