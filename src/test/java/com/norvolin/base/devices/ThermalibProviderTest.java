/*
 * Runs BTProviderManager's ThermaLib provider end to end against a simulated BLE thermometer on
 * Robolectric's Bluetooth shadows. setUp turns on the adapter and the BLE feature, resets the
 * static singletons of app.ble.DeviceManager2 and BTProviderManager, and registers one recording
 * proxy as both data and connection listener. Each test first scans through DeviceManager, then
 * selects and starts the provider for the scanned address, lets the thermometer accept the GATT
 * link and pushes characteristic values. Assertions compare the exact ordered call log in events
 * and whether the link was closed. The main looper is idled after start and stop calls so that
 * work queued there runs before anything is checked.
 */
package com.norvolin.base.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ble.BleThermometer;
import app.ble.Device2;
import app.ble.DeviceManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * BTProviderManager with the ThermaLib provider over app.ble's DeviceManager; the test plays a BLE
 * thermometer on Robolectric's radio.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalibProviderTest {

    /**
     * Serves as both the thermometer's address and the name part of the full device name given to
     * startProvider; scan checks that the first scanned device carries it.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** Every call the manager makes on its data and connection listeners, as "name[args]". */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The library singleton obtained after its static instance is reset; scan listens on it, and
     * tests read its device list and devices from it.
     */
    private DeviceManager thermaLib;
    private BTProviderManager manager;

    @Before
    public void setUp() throws Exception {
        // The adapter and the BLE system feature are both switched on before either singleton is
        // obtained below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // DeviceManager2's "instance" and BTProviderManager's "mInstance" are set to null before
        // each getInstance call, so every test works with instances obtained after the reset.
        ReflectionHelpers.setStaticField(Class.forName("app.ble.DeviceManager2"), "instance", null);
        thermaLib = DeviceManager.getInstance(app);
        ReflectionHelpers.setStaticField(BTProviderManager.class, "mInstance", null);
        manager = BTProviderManager.getInstance(app);
        // A single proxy is registered through both interfaces, so callbacks of either kind land
        // in the same ordered events list.
        Object listener = recorder();
        manager.registerDataListener((BTProviderManager.DataListener) listener);
        manager.addConnectionListener((BTProviderManager.ConnectionListener) listener);
    }

    /**
     * Returns a proxy for both listener interfaces. Every call except equals is logged as the
     * method name plus Arrays.toString of its arguments, e.g. a status of 5 becomes
     * "onProbeStatusChanged[5]", and every call returns null.
     */
    private Object recorder() {
        return Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BTProviderManager.DataListener.class, BTProviderManager.ConnectionListener.class},
                (proxy, method, args) -> {
                    // Identity equality keeps the manager's lookups matched to this proxy alone
                    // and keeps equals calls out of the log.
                    if (method.getName().equals("equals")) return proxy == args[0];
                    // args is null for no-argument methods, so those are logged by name alone, as
                    // in "onDeviceConnected".
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
    }

    /** Scans as the probe list does, then connects the found thermometer through the provider. */
    private BluetoothGatt scanAndConnect(BleThermometer thermometer) {
        scan(thermometer);
        manager.setProvider(BTProvider.PROVIDER_THERMALIB, app);
        // The MAC is used for both the name and the address parts of the selected-device string.
        manager.startProvider(0, manager.getDeviceFullName(MAC, MAC));
        // Runs whatever startProvider queued on the main looper before the thermometer takes the
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
        // The accepted GATT is returned so that tests can check later whether it was closed.
        return thermometer.acceptConnection();
    }

    private void scan(BleThermometer thermometer) {
        // scan[0] receives the completion code and scan[1] the device count; an array lets the
        // anonymous listener write them.
        int[] scan = new int[2];
        Object scanListener = thermaLib.addListener(new DeviceManager.ListenerAdapter() {
            @Override
            public void onScanComplete(int code, int deviceCount) {
                scan[0] = code;
                scan[1] = deviceCount;
            }
        }, "test");
        thermaLib.startScan(BTProvider.SCANNING_DURATION);
        // One advertisement comes from another address with a manufacturer id other than MAKER_ID,
        // then the thermometer advertises twice. The count of one asserted below requires the scan
        // to skip both the foreign maker and the duplicate.
        BleThermometer.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"), 0x004c);
        BleThermometer.advertise(thermometer.device, BleThermometer.MAKER_ID);
        BleThermometer.advertise(thermometer.device, BleThermometer.MAKER_ID);
        // Advancing the looper by the full scanning duration lets the scan end and onScanComplete
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BTProvider.SCANNING_DURATION));
        // Code and count are joined as "0 1" so that a failure shows both values.
        assertEquals("scan ok, one device", "0 1", scan[0] + " " + scan[1]);
        assertEquals(MAC, thermaLib.getDevices().get(0).getAddress());
        // The scan listener is removed and the log emptied, so each test records only what follows
        // the scan.
        thermaLib.removeListener(scanListener);
        events.clear();
    }

    @Test
    public void scannedThermometerReportsReadingsBatteryAndButtonUntilDisconnected() {
        BleThermometer thermometer = new BleThermometer(MAC, "1.0");
        BluetoothGatt gatt = scanAndConnect(thermometer);
        // 30 °C arrives as 86.0 in the log (30 × 9/5 + 32), just as the earlier 25 °C appeared as
        // 77.0.
        thermometer.send(BleThermometer.READING_1, BleThermometer.celsius(30f));
        thermometer.send(BleThermometer.BATTERY, new byte[] {15});
        // Command bytes {1, 0} produce onETILTDButtonPressed carrying the latest reading; {2, 0}
        // in another test removes the device instead.
        thermometer.send(BleThermometer.COMMANDS, new byte[] {1, 0});
        // Stopping ends the log with status 1 and onDeviceConnectionFailed, closes the GATT and
        // clears the selected device.
        manager.stopProvider();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                "onProbeStatusChanged[5]", "onDeviceConnecting",
                "onProbeStatusChanged[6]", "onDeviceConnected",
                // Ready, and the last read's update: sensor 1's 25.0 °C shown in the instrument's °F.
                "onTemperatureMeasurementReceived[77.0, 0.0]", "onTemperatureMeasurementReceived[77.0, 0.0]",
                "onTemperatureMeasurementReceived[86.0, 0.0]",
                "onBatteryLevelReceived[15]", "onTemperatureMeasurementReceived[86.0, 0.0]",
                "onETILTDButtonPressed[86.0, 0.0]",
                "onProbeStatusChanged[1]", "onDeviceConnectionFailed"), events);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(BTProvider.SELECTED_DEVICE_NONE, manager.getSelectedBTDevice());
    }

    @Test
    public void readyIsReportedAndConnectsOnlyWhileNoLinkIsOpenOrOpening() throws Exception {
        int[] ready = new int[1];
        thermaLib.addListener(new DeviceManager.ListenerAdapter() {
            @Override
            public void onDeviceReady(Device2 device, long timestamp) {
                ready[0]++;
            }
        }, "test");
        BleThermometer thermometer = new BleThermometer(MAC, "1.0");
        BluetoothGatt gatt = scanAndConnect(thermometer);
        // onDeviceReady fires once per connection, even though scan and provider both touched the
        // device.
        assertEquals("ready once", 1, ready[0]);

        Device2 device = thermaLib.getDevice(MAC);
        // A connect while already connected opens nothing new and leaves the existing link open.
        device.connect();
        assertFalse("the connected link is kept", shadowOf(gatt).isClosed());
        device.disconnect();
        // Two connects in a row after a disconnect open exactly one new GATT, so the second is
        // ignored while the first attempt is still pending, giving two GATTs in all.
        device.connect();
        device.connect();
        List<BluetoothGatt> gatts = shadowOf(thermometer.device).getBluetoothGatts();
        assertEquals("one new link while connecting", 2, gatts.size());
        // A disconnect during that pending attempt closes the second GATT.
        device.disconnect();
        assertTrue("the attempt is closed", shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void thermometerAskingToBeForgottenIsForgotten() {
        BleThermometer thermometer = new BleThermometer(MAC, "Dev10");
        BluetoothGatt gatt = scanAndConnect(thermometer);
        events.clear();
        // Command {2, 0} removes the device from the library's list, closes the link and reports
        // status 1 followed by onDeviceConnectionFailed.
        thermometer.send(BleThermometer.COMMANDS, new byte[] {2, 0});

        assertEquals(Arrays.asList("onProbeStatusChanged[1]", "onDeviceConnectionFailed"), events);
        assertTrue(thermaLib.getDevices().isEmpty());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void thermometerThatConnectedAfterAStopReportsToTheNextStart() {
        BleThermometer thermometer = new BleThermometer(MAC, "1.0");
        scan(thermometer);
        manager.setProvider(BTProvider.PROVIDER_THERMALIB, app);
        manager.startProvider(0, manager.getDeviceFullName(MAC, MAC));
        manager.stopProvider(); // tapped again while connecting; the radio connects all the same
        // The link opens after the stop, leaving a connected device that no running provider
        // reported.
        thermometer.acceptConnection();
        events.clear();

        manager.setProvider(BTProvider.PROVIDER_THERMALIB, app);
        // The second start finds the link already up: it reports status 6 and connected with no
        // connecting step, and readings flow at once.
        manager.startProvider(0, manager.getDeviceFullName(MAC, MAC));
        thermometer.send(BleThermometer.READING_1, BleThermometer.celsius(30f));
        assertEquals(Arrays.asList("onProbeStatusChanged[6]", "onDeviceConnected",
                "onTemperatureMeasurementReceived[86.0, 0.0]"), events);
    }

    /** A listener added before any report is told nothing; one added once a kept probe has connected is told so. */
    @Test
    public void listenerAddedLaterIsToldOnlyAReportedState() {
        String probe = manager.getDeviceFullName("Probe", MAC);
        manager.saveSelectedBTDevice(probe);
        manager.setProvider(BTProvider.PROVIDER_PROBEIF, app);
        // With PROBEIF chosen and no connection reported yet, adding a listener logs nothing.
        manager.addConnectionListener((BTProviderManager.ConnectionListener) recorder());
        assertEquals(Arrays.asList(), events);
        assertEquals(probe, manager.getSelectedBTDevice());
        assertEquals(BTProvider.PROVIDER_PROBEIF, manager.getProviderType());

        manager.notifyConnectionListeners(BTProvider.CONNECTION_ST_CONNECTED); // as the probe service reports it
        manager.setProvider(BTProvider.PROVIDER_PROBEIF, app); // chosen again, as the login screen's reconnect does
        events.clear();
        // Three proxies now log into the same list (setUp's, the one added above and this one),
        // and this one addition yields three onDeviceConnected entries.
        manager.addConnectionListener((BTProviderManager.ConnectionListener) recorder());
        assertEquals(Arrays.asList("onDeviceConnected", "onDeviceConnected", "onDeviceConnected"), events);
    }

    @Test
    public void unknownHardwareRevisionIsUnsupported() {
        BleThermometer thermometer = new BleThermometer(MAC, "2.0");
        // With revision "2.0" the link connects, then reports status 7 and
        // onDeviceConnectionFailed and is closed.
        BluetoothGatt gatt = scanAndConnect(thermometer);

        assertEquals(Arrays.asList("onProbeStatusChanged[5]", "onDeviceConnecting",
                "onProbeStatusChanged[6]", "onDeviceConnected",
                "onProbeStatusChanged[7]", "onDeviceConnectionFailed"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
