/*
 * Shows Bluetooth probes in one list and lets the user connect to or disconnect from one of them
 * at a time through BTProviderManager. The list merges bonded devices from the BluetoothAdapter
 * (PROVIDER_PROBEIF) with devices known to the DeviceManager (PROVIDER_THERMALIB). Both sources
 * are re-read on every refresh. The adapter's selected position and connection status act as the
 * connection state. Row taps, menu actions and the ConnectionListener callbacks read and change
 * that state. onCreate binds views and builds the adapter before anything else, onResume registers
 * both listeners and rebuilds the list, and onPause removes only the DeviceManager listener.
 */
package com.norvolin.base.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Set;

import app.ble.Device2;
import app.ble.DeviceManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.base.R;
import com.norvolin.base.devices.BTProvider;
import com.norvolin.base.devices.BTProviderManager;
import com.norvolin.base.views.EmptyRecyclerView;
import com.norvolin.base.views.adapters.recycler.ProbeListAdapter;
import com.norvolin.base.views.adapters.recycler.ProbeListItem;
import com.norvolin.base.views.adapters.recycler.SimpleDividerItemDecoration;

public class ProbeListActivity extends
		AbstractActivity implements BTProviderManager.ConnectionListener {
	/**
	 * The runtime simple class name, passed as the tag when the DeviceManager listener is
	 * registered in onResume.
	 */
	private final String TAG = getClass().getSimpleName();
	public static final String PARAM_KEY_PROBE_TYPE = "probeType";
	/**
	 * With -1, listPairedDevices keeps every bonded device. Any other value keeps only devices
	 * whose Bluetooth device class equals it exactly.
	 */
	private final int DEVICE_CLASS_UNLIMITED = -1;
	public static final String PARAM_KEY_DEVICE_CLASS = "deviceClass";
	private final String BLUETOOTH_PERMISSION_ASKED = "BLUETOOTH_PERMISSION_ASKED";

	/**
	 * Return codes of getBluetoothStatus, compared only in onResume.
	 */
	private final int NOT_SUPPORTED = 0;
	private final int ENABLED = 1;
	private final int DISABLED = 2;

	private BluetoothAdapter mBluetoothAdapter;
	private ProbeListAdapter mItemAdapter;
	private Snackbar mSnackbar;

	@BindView(R.id.btDevicesRecyclerView) EmptyRecyclerView btDevicesRecyclerView;
	@BindView(R.id.empty_view)  View emptyView;

	// bt scan type
	private int mDeviceClass = DEVICE_CLASS_UNLIMITED;
	/**
	 * Stays 0 unless the launching intent carries PARAM_KEY_PROBE_TYPE. It is saved and passed to
	 * startProvider on each connect.
	 */
	private int mProbeType = 0;
	private BTProviderManager mBTProviderManager;
	@BindView(R.id.probe_list_coordinator)
	CoordinatorLayout coordinatorLayout;
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	/**
	 * DeviceManager singleton set at the end of onCreate. It holds the scanned devices that
	 * listScannedDevices re-reads and clearDevices forgets.
	 */
	private DeviceManager mThermaLib;
	/**
	 * Registered in onResume and removed in onPause, so scan results reach the list only while the
	 * activity is resumed. Each new device is inserted at position 0, so the newest result is on
	 * top.
	 */
	DeviceManager.Listener mThermalibCallbacks = new DeviceManager.ListenerAdapter(){
		@Override
		public void onNewDevice(Device2 device,long timestamp) {
			// Scanned devices are matched to the saved selection by model name. They show as
			// connected only when the active provider is the ThermaLib one.
			mItemAdapter.addItem(0,
					new ProbeListItem(
							device.getAddress(),
							device.getIdentifier(),
							BTProvider.PROVIDER_THERMALIB), mBTProviderManager.getSelectedBTDevice().contains(device.getIdentifier()),
							((mBTProviderManager.getProviderType() == BTProvider.PROVIDER_THERMALIB) && mBTProviderManager.isProviderConnected()));
			// Refreshes after each insert, so rows appear while the scan is still running rather
			// than at its end.
			mItemAdapter.refreshAdapter();
		}
		@Override
		public void onScanComplete(int result, int devices) {
			// Hides the progress shown when the scan was started from the menu. A result of zero
			// devices also shows a hint toast.
			loader.dismiss();
			if(devices < 1){
				Toast.makeText(ProbeListActivity.this,getString(R.string.empty_scanning_result_check_device),Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Handle returned by addListener. It is set back to null after removal, so a second onPause
	 * does not remove it again.
	 */
	private Object mThermaLibCallbackHandle;

	public ProbeListActivity() {
		super();
	}

	/**
	 * Opens the system Bluetooth settings screen by explicit component so the user can pair a
	 * probe. Newly bonded devices show up from getBondedDevices on the refresh in the next
	 * onResume.
	 */
	private void addDeviceClicked() {

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("com.android.settings",
				"com.android.settings.bluetooth.BluetoothSettings");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	/**
	 * The status is set to -1 before refreshSelectedItem while the position still points at the
	 * old row, so that row redraws with the reset status. Only then is the selection cleared.
	 * Forgetting every DeviceManager device leaves only bonded devices for the refresh that
	 * follows.
	 */
	private void clearDevices() {
		mItemAdapter.setConnectionStatus(-1);
		mItemAdapter.refreshSelectedItem();
		mItemAdapter.setSelectedItemPosition(ProbeListAdapter.NONE_SELECTED);
		mBTProviderManager.saveSelectedBTDevice(BTProvider.SELECTED_DEVICE_NONE);
		for(Device2 d :mThermaLib.getDevices()){
			mThermaLib.forgetDevice(d);
		}

	}

	/**
	 * Shown for as long as Bluetooth stays off. Its action enables the adapter directly, and
	 * mReceiver dismisses it on STATE_ON.
	 */
	private void createSnackbar() {
		mSnackbar = Snackbar
				.make(coordinatorLayout, getString(R.string.bluetooth_disabled),
						Snackbar.LENGTH_INDEFINITE)
				.setAction(getString(R.string.bluetooth_enable),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mBluetoothAdapter.enable();
							}
						});
	}

	/**
	 * A null default adapter means the device has no Bluetooth support.
	 */
	private int getBluetoothStatus() {
		int btStatus;
		if (mBluetoothAdapter == null) {
			btStatus = NOT_SUPPORTED;
		} else if (mBluetoothAdapter.isEnabled()) {
			btStatus = ENABLED;
		} else {
			btStatus = DISABLED;
		}
		return btStatus;
	}

	/**
	 * Defaults to false until promptToEnableBluetooth writes true. After that, onResume shows the
	 * snackbar instead of prompting again.
	 */
	private boolean hasBluetoothActivationBeenAsked() {
		return mSharedPrefs.getBoolean(BLUETOOTH_PERMISSION_ASKED, false);
	}

	/**
	 * Must run after ButterKnife.bind and after mContext is set, because it uses the bound views
	 * and hands mContext to the adapter.
	 */
	private void initRecyclerAdapters() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		btDevicesRecyclerView.setLayoutManager(layoutManager);
		btDevicesRecyclerView.setHasFixedSize(true);

		/**
		 * Adapter mandatory for the recycleView to instanciate a set of views (depending on the adapter.items's size).
		 * Selecting an item connects to or disconnects from the probe.
		 */
		mItemAdapter = new ProbeListAdapter(mContext, new ProbeListAdapter.Listener() {
			@Override
			public void onItemSelected(int position) {
				ProbeListItem itemclick = mItemAdapter.getItems().get(position);
				// NONE_SELECTED means nothing is selected, so this tap connects. A tap
				// on the selected item disconnects, and a tap on any other item is refused.
				if(mItemAdapter.getSelectedItemPosition() ==  ProbeListAdapter.NONE_SELECTED){
					Toast.makeText(mContext,getString(R.string.bluetooth_connecting_to_probe)+itemclick.getTitle(),Toast.LENGTH_SHORT).show();
					// The provider type comes from the tapped row, so a bonded row selects
					// PROVIDER_PROBEIF and a scanned row selects PROVIDER_THERMALIB. The full name
					// saved here is what later refreshes search for the row's address or
					// identifier to mark it selected.
					mBTProviderManager.setProvider(itemclick.getType(),mContext);
					mBTProviderManager.saveSelectedBTDevice(mBTProviderManager.getDeviceFullName(itemclick.getTitle(),itemclick.getSubTitle()));
					mBTProviderManager.saveProbetype(mProbeType);
					mBTProviderManager.startProvider(mProbeType, mBTProviderManager.getDeviceFullName(itemclick.getTitle(),itemclick.getSubTitle()));
					// Selection and CONNECTING status are set here. Later ConnectionListener
					// callbacks update only this selected row.
					mItemAdapter.setSelectedItemPosition(position);
					mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_CONNECTING);
					mItemAdapter.refreshChangedItem(position);
				}else{
					if(mItemAdapter.getSelectedItemPosition() == position  ) {
						Toast.makeText(mContext,getString(R.string.bluetooth_disconnecting_probe)+itemclick.getTitle(),Toast.LENGTH_SHORT).show();
						// STATUS_CONNECTED is the value onDeviceConnected sets. A connected probe moves to
						// STATUS_DISCONNECTING and keeps its selection until onDeviceDisconnected clears it.
						// Otherwise the selection is cleared at once.
						if(mItemAdapter.getConnectionStatus() == ProbeListAdapter.STATUS_CONNECTED) {
							mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_DISCONNECTING);
						}else{
							mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_DISCONNECTED);
							mItemAdapter.setSelectedItemPosition(ProbeListAdapter.NONE_SELECTED);
						}
						// The provider is stopped in both branches. For a connected probe,
						// onDeviceDisconnected then finishes clearing the selection.
						mBTProviderManager.stopProvider();
						mItemAdapter.refreshChangedItem(position);
						// The saved device is cleared at once, even while the adapter keeps the
						// row selected in STATUS_DISCONNECTING.
						mBTProviderManager.saveSelectedBTDevice(BTProvider.SELECTED_DEVICE_NONE);
					}else{
						// Only one probe can be active, so a tap on a different row changes
						// nothing.
						Toast.makeText(mContext,getString(R.string.bluetooth_another_probe_selected),Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btDevicesRecyclerView.setAdapter(mItemAdapter);
		btDevicesRecyclerView.setEmptyView(emptyView);
		btDevicesRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
				this));
	}

	/**
	 * Bonded devices are matched to the saved selection by address and count as connected only for
	 * the ProbeIf provider.
	 */
	private void listPairedDevices() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			if (mDeviceClass == DEVICE_CLASS_UNLIMITED
					|| device.getBluetoothClass().getDeviceClass() == mDeviceClass) {
				// Inserting at 0 reverses the bonded set's iteration order in the list. The row
				// counts as selected when the saved selection string contains the device address.
				mItemAdapter.addItem(0, new ProbeListItem(device),
						mBTProviderManager.getSelectedBTDevice().contains(device.getAddress()),
								((mBTProviderManager.getProviderType() == BTProvider.PROVIDER_PROBEIF) && mBTProviderManager.isProviderConnected()));
			}
		}
	}

	/**
	 * Uses the same matching as onNewDevice, by identifier. Devices the DeviceManager still holds
	 * survive a refresh without a new scan.
	 */
	private void listScannedDevices() {
		for (Device2 device : mThermaLib.getDevices()) {
			mItemAdapter.addItem(0, new ProbeListItem(device.getAddress(), device.getIdentifier(), BTProvider.PROVIDER_THERMALIB), mBTProviderManager.getSelectedBTDevice().contains(device.getIdentifier()),((mBTProviderManager.getProviderType() == BTProvider.PROVIDER_THERMALIB) && mBTProviderManager.isProviderConnected()));
		}
	}


	/**
	 * The flag is stored right after the enable request is launched, so onResume prompts only
	 * while the flag is false.
	 */
	private void promptToEnableBluetooth() {
		startBluetoothSettingsActivity();
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putBoolean(BLUETOOTH_PERMISSION_ASKED, true);
		editor.apply();
	}

	/**
	 * Both sources insert at position 0, so scanned devices end up above bonded ones. Example:
	 * bonded A then B gives [B, A], and scanned C then gives [C, B, A].
	 */
	private void refreshRecycleAdapters() {
		mItemAdapter.clear();
		listPairedDevices();
		listScannedDevices();
		mItemAdapter.refreshAdapter();
	}

	/**
	 * Each extra is read only when present, so a missing one keeps the field default of 0 or -1.
	 */
	private void setBluetoothTypes(Intent intent) {
		if (intent.hasExtra(PARAM_KEY_PROBE_TYPE)) {
			mProbeType = intent.getIntExtra(PARAM_KEY_PROBE_TYPE,
					0);
		}
		if (intent.hasExtra(PARAM_KEY_DEVICE_CLASS)) {
			mDeviceClass = intent.getIntExtra(PARAM_KEY_DEVICE_CLASS,
					DEVICE_CLASS_UNLIMITED);
		}
	}

	private void startBluetoothSettingsActivity() {
		// The adapter turning on is picked up by mReceiver through ACTION_STATE_CHANGED, which
		// dismisses the snackbar and refreshes the list.
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, 1);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_probe_list);
		ButterKnife.bind(this);
		mBTProviderManager = BTProviderManager.getInstance(this);
		mContext = getApplicationContext();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		initRecyclerAdapters();
		setBluetoothTypes(getIntent());
		createSnackbar();
		// The receiver is registered here and unregistered in onDestroy, so it keeps working while
		// the activity is paused.
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		mThermaLib = DeviceManager.getInstance(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bt_scan_menu, menu);
		inflater.inflate(R.menu.bt_device_menu, menu);
		menu.findItem(R.id.action_scan_devices).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).colorRes(R.color.black).actionBarSize());
		menu.findItem(R.id.action_add_device_pair).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_plus).colorRes(R.color.black).actionBarSize());
		return true;
	}

	@Override
	protected void onDestroy() {
		// Undoes the addConnectionListener call made in onResume.
		mBTProviderManager.removeConnectionListener(this);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onDeviceConnected() {
		// Each status callback below sets the status and redraws only the selected row.
		// onDeviceConnectionFailed also drops the selection and rebuilds the list.
		mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_CONNECTED);
		mItemAdapter.refreshSelectedItem();
	}

	@Override
	public void onDeviceConnecting() {
		mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_CONNECTING);
		mItemAdapter.refreshSelectedItem();
	}

	@Override
	public void onDeviceConnectionFailed() {
		mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_FAILED);
		// The row is redrawn as FAILED before the selection is cleared. Stopping the provider and
		// rebuilding the list then resets everything else.
		mItemAdapter.refreshSelectedItem();
		mItemAdapter.setSelectedItemPosition(ProbeListAdapter.NONE_SELECTED);
		mBTProviderManager.saveSelectedBTDevice(BTProvider.SELECTED_DEVICE_NONE);
		mBTProviderManager.stopProvider();
		refreshRecycleAdapters();
	}

	@Override
	public void onDeviceDisconnected() {
		// Acts only when this activity started the disconnect (STATUS_DISCONNECTING). A disconnect reported in
		// any other status leaves the selection untouched.
		if(mItemAdapter.getConnectionStatus() == ProbeListAdapter.STATUS_DISCONNECTING){
			mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_DISCONNECTED);
			mItemAdapter.refreshSelectedItem();
			mItemAdapter.setSelectedItemPosition(ProbeListAdapter.NONE_SELECTED);
			mBTProviderManager.saveSelectedBTDevice(BTProvider.SELECTED_DEVICE_NONE);
			mBTProviderManager.stopProvider();
		}
	}

	@Override
	public void onDeviceDisconnecting() {
		mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_DISCONNECTING);
		mItemAdapter.refreshSelectedItem();
	}

	@Override
	public void onDeviceInitializing() {
		mItemAdapter.setConnectionStatus(ProbeListAdapter.STATUS_INITIALIZING);
		mItemAdapter.refreshSelectedItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This check runs before every menu item, including those passed to super. Nothing in the
		// menu works while a row is selected in any status.
		if(mItemAdapter.getSelectedItemPosition() != ProbeListAdapter.NONE_SELECTED){
			Toast.makeText(this,getString(R.string.not_allowed_due_to_connected_device),Toast.LENGTH_SHORT).show();
			return true;
		}
		if (item.getItemId() == R.id.action_add_device_pair) {
			addDeviceClicked();
			return true;
		}else if (item.getItemId() == R.id.action_scan_devices) {
			// Stops the provider, forgets old scan results, rebuilds the list with bonded devices
			// only, then starts a timed scan. onNewDevice fills in the results, and onScanComplete
			// dismisses the loader.
			mBTProviderManager.stopProvider();
			clearDevices();
			refreshRecycleAdapters();
			mThermaLib.startScan(BTProvider.SCANNING_DURATION);
			loader.show(getString(R.string.scanning_bt_le_devices));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		if(mThermaLibCallbackHandle != null) {
			mThermaLib.removeListener(mThermaLibCallbackHandle);
			mThermaLibCallbackHandle = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unsupported shows a toast and no list. The first time Bluetooth is found off, the enable
		// prompt is shown without a list refresh. After the prompt has been shown once, the list
		// refreshes and the snackbar appears. When Bluetooth is enabled, only the list refreshes.
		if (getBluetoothStatus() == NOT_SUPPORTED) {
			Toast.makeText(this, getString(R.string.bluetooth_not_supported),
					Toast.LENGTH_SHORT).show();
		} else if (getBluetoothStatus() == DISABLED
				&& !hasBluetoothActivationBeenAsked()) {
			promptToEnableBluetooth();
		} else if (getBluetoothStatus() == DISABLED
				&& hasBluetoothActivationBeenAsked()) {
			refreshRecycleAdapters();
			mSnackbar.show();
		} else {
			refreshRecycleAdapters();
		}

		// Listeners are attached after the list is rebuilt, so callbacks update rows that already
		// exist.
		mBTProviderManager.addConnectionListener(this);
		mThermaLibCallbackHandle = mThermaLib.addListener(mThermalibCallbacks,TAG);
		mThermaLib.getDevices();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing EXTRA_STATE gives -1, which falls into the default branch.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						mSnackbar.dismiss();
						break;
					case BluetoothAdapter.STATE_OFF:
						mSnackbar.show();
						break;
					default:
						// intermediate states do not refresh the list
						return;
				}
				// Runs only after STATE_ON or STATE_OFF, so the list matches the new adapter
				// state.
				refreshRecycleAdapters();
			}
		}
	};

}
