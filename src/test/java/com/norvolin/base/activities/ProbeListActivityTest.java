/*
 * Drives the probe list screen under Robolectric. setUp fakes an enabled Bluetooth adapter with
 * two bonded probes, binds a real probe service, resets the provider singletons and only then
 * starts the activity. The tests tap rows and menu items, then read toasts, the provider manager's
 * selection and each row's icon color. Connection states are pushed by hand through the manager,
 * because no probe worker runs. The last test exercises the list adapter's selection bookkeeping
 * on its own.
 */
package com.norvolin.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvolin.base.R;
import com.norvolin.base.devices.BTProvider;
import com.norvolin.base.devices.BTProviderManager;
import com.norvolin.base.views.adapters.recycler.ProbeListAdapter;
import com.norvolin.base.views.adapters.recycler.ProbeListItem;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import fi.norvolin.android.probeif.NorvolinConstants;
import fi.norvolin.android.probeif.NorvolinProbeIF;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProbeListActivityTest {

    /**
     * Address of the first bonded probe; its row shows it as the subtitle, and the selected device
     * text includes it.
     */
    private static final String MAC_A = "00:11:22:33:44:01";
    private Application app;
    private BluetoothAdapter adapter;
    private ServiceController<NorvolinProbeIF> service;
    /**
     * Read and driven by the tests: selection, provider type and connection state.
     */
    private BTProviderManager manager;
    private ProbeListActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions and the BLE feature are granted before the activity starts, so it
        // can list and scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // These two bonded devices become the list's two rows on start.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(probe(MAC_A, "Probe A"), probe("00:11:22:33:44:02", "Probe B"))));
        // The host's part: the probe service the ProbeIf provider binds to.
        service = Robolectric.buildService(NorvolinProbeIF.class).create();
        // Binding to the service's component now returns the created service's binder, so the
        // provider's bind succeeds inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NorvolinProbeIF.class), service.get().onBind(null));
        // Clears singletons left by an earlier test, so getInstance below builds a fresh manager
        // and each test starts with no selection.
        ReflectionHelpers.setStaticField(BTProviderManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Class.forName("app.ble.DeviceManager2"), "instance", null);
        manager = BTProviderManager.getInstance(app);
        // Probe type none: the service runs no worker, and the test reports the connection states.
        activity = Robolectric.buildActivity(ProbeListActivity.class, new Intent(app, ProbeListActivity.class)
                .putExtra(ProbeListActivity.PARAM_KEY_PROBE_TYPE, NorvolinConstants.PT_NONE)).setup().get();
    }

    /**
     * The provider is stopped before the service it binds to is destroyed, and the key store
     * provider is removed last.
     */
    @After
    public void tearDown() {
        manager.stopProvider();
        service.destroy();
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void tapConnectsOneProbeAndSecondTapDisconnectsIt() {
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(MAC_A, ((TextView) row("Probe A").findViewById(R.id.item_subtitle)).getText().toString());

        // Tapping a free probe selects it at once: a toast, the name with the address as the
        // selected device, the ProbeIf provider, and a yellow icon while connecting.
        row("Probe A").performClick();
        assertEquals("Connecting to probe Probe A", ShadowToast.getTextOfLatestToast());
        assertEquals("Probe A (" + MAC_A + ")", manager.getSelectedBTDevice());
        assertEquals(BTProvider.PROVIDER_PROBEIF, manager.getProviderType());
        assertEquals(color(R.color.yellow), iconColor("Probe A"));
        // Running the main looper lets the pending service bind finish.
        ShadowLooper.idleMainLooper();
        assertTrue("bound to the probe service", manager.isProviderConnected());
        // Reports the connected state in place of the worker, and the icon turns green.
        manager.notifyConnectionListeners(BTProvider.CONNECTION_ST_CONNECTED);
        assertEquals(color(R.color.green), iconColor("Probe A"));

        // While one probe is selected, tapping another and starting a scan are both refused with a
        // toast.
        row("Probe B").performClick();
        assertEquals("Another probe is already selected", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_scan_devices);
        assertEquals("Disconnect the probe first", ShadowToast.getTextOfLatestToast());

        // A second tap on the selected probe clears the selection and provider type at once, but
        // the icon stays yellow until the disconnected state arrives and turns it gray.
        row("Probe A").performClick();
        assertEquals("Disconnecting probe Probe A", ShadowToast.getTextOfLatestToast());
        assertEquals(BTProvider.SELECTED_DEVICE_NONE, manager.getSelectedBTDevice());
        assertEquals(BTProvider.PROVIDER_UNKNOWN, manager.getProviderType());
        assertEquals(color(R.color.yellow), iconColor("Probe A"));
        manager.notifyConnectionListeners(BTProvider.CONNECTION_ST_DISCONNECTED);
        assertEquals(color(R.color.gray), iconColor("Probe A"));
        // Once the first probe is released, the other can be selected.
        row("Probe B").performClick();
        assertEquals("Connecting to probe Probe B", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffShowsSnackbar() {
        // A Bluetooth-off broadcast shows the snackbar once the looper runs.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Bluetooth is off", text.getText().toString());
    }

    @Test
    public void scanShowsLoaderThenHintOrFoundProbe() {
        // A scan shows the loader dialog; advancing the clock one second past the scan duration
        // ends it, and with no device found the loader closes and the hint toast appears.
        shadowOf(activity).clickMenuItem(R.id.action_scan_devices);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BTProvider.SCANNING_DURATION + 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No probes found. Check that the probe is on.", ShadowToast.getTextOfLatestToast());

        // Toast count before the second scan, to prove below that a scan with a result shows no
        // hint.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.action_scan_devices);
        // A BLE thermometer advertises manufacturer data under company id 886.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(probe("00:11:22:33:44:0C", "BLE"), -60, new byte[] {4, (byte) 0xFF, 0x76, 0x03, 1});
        // After the scan ends, the found probe is a third row titled with its address rather than
        // its advertised name; row fails the test if the row is missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BTProvider.SCANNING_DURATION + 1));
        assertEquals(3, list().getAdapter().getItemCount());
        row("00:11:22:33:44:0C");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void itemsAddedAfterTheSelectedProbeLeaveTheSelectionInPlace() {
        ProbeListAdapter list = new ProbeListAdapter(app, position -> { });
        // The third argument true marks this item as selected.
        list.addItem(0, new ProbeListItem("Probe A", MAC_A, BTProvider.PROVIDER_PROBEIF), true, false);
        list.addItem(1, new ProbeListItem("Probe B", "00:11:22:33:44:02", BTProvider.PROVIDER_PROBEIF), false, false);
        assertEquals(0, list.getSelectedItemPosition());
        // Inserting before the selected item shifts its position from 0 to 1, so the selection
        // stays with the same probe.
        list.addItem(0, new ProbeListItem("Probe C", "00:11:22:33:44:03", BTProvider.PROVIDER_PROBEIF), false, false);
        assertEquals(1, list.getSelectedItemPosition());
    }

    /**
     * A device with the given address and name, used both as a bonded device and as a scan result.
     */
    private static BluetoothDevice probe(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.btDevicesRecyclerView);
    }

    /** The row with the title, after the list has laid out its changes. */
    private View row(String title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = list();
        // Only attached children are searched, so a row scrolled off screen is not found; fail
        // throws, so the null return is never reached.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) return row;
        }
        fail("no row " + title);
        return null;
    }

    private int iconColor(String title) {
        // The icon is a TextView, so its state shows as the current text color.
        return ((TextView) row(title).findViewById(R.id.item_icon)).getCurrentTextColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }
}
