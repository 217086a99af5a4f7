/*
 * Drives a ThermaLib device through the shared DeviceManager. start finds a known device whose
 * address matches the stored label, subscribes mThermalibCallbacks, and then either connects the
 * device or reports it connected. The callbacks turn ThermaLib events into connection codes,
 * temperatures and button events. Every connection change passes through
 * handleConnectionStateEvent, which filters some transitions, updates mIsConnected and notifies
 * the listener. stop disconnects a ready device and leaves the cleanup to the next state callback.
 */
package com.norvolin.base.devices;

import android.content.Context;
import android.util.Log;

import app.ble.Device2;
import app.ble.DeviceException;
import app.ble.DeviceManager;
import app.ble.Measurement;

import com.norvolin.base.BaseApplication;

import java.util.Collection;

/**
 * Bluetooth provider backed by ThermaLib devices.
 */
public class ThermalibProvider extends BTProvider {

	private final String TAG = getClass().getSimpleName();

	private Device2 mDevice;
	private DeviceManager mThermaLib;
	/**
	 * Handle returned by addListener and needed to remove the listener; it is null while not
	 * subscribed.
	 */
	private Object mThermaLibCallbackHandle;
	/**
	 * Last code reported, used by handleConnectionStateEvent to filter transitions.
	 */
	private int mCurrentConnState = CONNECTION_ST_UNKNOWN;
	// ThermaLib connection states, indexed by ordinal
	private Device2.ConnectionState[] mConnStates = Device2.ConnectionState.values();
	/**
	 * Set by stop when a ready device is being disconnected, so that the next state callback
	 * finishes the cleanup.
	 */
	private boolean deviceDisconnecting = false;

	/**
	 * Callbacks for ThermaLib device events.
	 */
	private DeviceManager.Listener mThermalibCallbacks = new DeviceManager.ListenerAdapter() {

		@Override
		public void onBatteryLevelReceived(Device2 device, int percent, long time) {
			mListener.updateBatteryLevel(percent);
		}

		@Override
		public void onDeviceConnectionStateChanged(Device2 device, Device2.ConnectionState state, long millis) {
			// After stop, any state change removes the listener, drops the device and reports
			// UNAVAILABLE, which the manager treats as a failure.
			if (deviceDisconnecting) {
				removeCallback();
				mDevice = null;
				handleConnectionStateEvent(CONNECTION_ST_UNAVAILABLE);
			} else
				handleConnectionStateEvent(fixConnectionST(state.ordinal()));
		}

		@Override
		public void onDeviceDeleted(String deviceAddress, int transportType) {
			handleConnectionStateEvent(CONNECTION_ST_UNAVAILABLE);
		}

		@Override
		public void onDeviceNotificationReceived(Device2 device, int type, byte[] payload, long millis) {
			// Type 1 sends a button event with the current reading and 0 repetitions.
			if (1 == type)
				mListener.notifyButtonEvent(getTemperature(device), 0);
			else if (2 == type || 5 == type) {
				// Forget the device and report it as unavailable.
				mThermaLib.forgetDevice(device);
				handleConnectionStateEvent(CONNECTION_ST_UNAVAILABLE);
			}
		}

		@Override
		public void onDeviceUpdated(Device2 device, final long millis) {
			mListener.updateTemperature(getTemperature(device), 0);
		}

		@Override
		public void onUnexpectedDeviceDisconnection(Device2 device, long millis) {
			// Only forgets the device; no status is reported from here.
			mThermaLib.forgetDevice(device);
		}

	};

	ThermalibProvider(Context context, Listener listener) {
		mListener = listener;
		mSharedPreferences = context.getSharedPreferences(BaseApplication.DEVICE_PREFERENCES,
				Context.MODE_PRIVATE);
		mThermaLib = DeviceManager.getInstance(context);
	}

	/**
	 * Returns the current temperature reading of the given device.
	 */
	private float getTemperature(Device2 selected) {
		// Takes reading 0 and applies the device's own offset to its value.
		Measurement reading = selected.getReading(0);
		return reading.getDevice().applyOffset(reading.getValue());
	}

	private void handleConnectionStateEvent(int event) {
		// For example, CONNECTING followed by DISCONNECTED becomes UNAVAILABLE, and UNAVAILABLE
		// followed by DISCONNECTED stays UNAVAILABLE; every other event is taken as it comes.
		if ((mCurrentConnState == CONNECTION_ST_CONNECTING && event != CONNECTION_ST_CONNECTED) ||
				(mCurrentConnState == CONNECTION_ST_UNAVAILABLE && event == CONNECTION_ST_DISCONNECTED)) {
			mCurrentConnState = CONNECTION_ST_UNAVAILABLE;
		} else
			mCurrentConnState = event;
		// The provider counts as connected only when the resulting code is CONNECTED.
		mIsConnected = mCurrentConnState == CONNECTION_ST_CONNECTED;
		mListener.updateStatus(mCurrentConnState);
		mListener.notifyConnectionListeners(mCurrentConnState);
	}

	private void removeCallback() {
		if (mThermaLibCallbackHandle != null) {
			mThermaLib.removeListener(mThermaLibCallbackHandle);
			mThermaLibCallbackHandle = null;
		}
	}

	@Override
	protected int fixConnectionST(int thermalibState) {
		int newSt = CONNECTION_ST_UNKNOWN;
		// The state is used as an index into the enum values; an index outside them gives UNKNOWN.
		if (thermalibState >= 0 && thermalibState < mConnStates.length) {
			switch (mConnStates[thermalibState]) {
				case AVAILABLE:
					newSt = CONNECTION_ST_AVAILABLE;
					break;
				case CONNECTED:
					newSt = CONNECTION_ST_CONNECTED;
					break;
				case CONNECTING:
					newSt = CONNECTION_ST_CONNECTING;
					break;
				case DISCONNECTED:
					newSt = CONNECTION_ST_DISCONNECTED;
					break;
				case DISCONNECTING:
					newSt = CONNECTION_ST_DISCONNECTING;
					break;
				case UNAVAILABLE:
					newSt = CONNECTION_ST_UNAVAILABLE;
					break;
				case UNSUPPORTED:
					newSt = CONNECTION_ST_UNSUPPORTED;
					break;
				default:
					newSt = CONNECTION_ST_UNKNOWN;
					break;
			}
		}
		return newSt;
	}

	@Override
	int getType() {
		return PROVIDER_THERMALIB;
	}

	@Override
	protected void start(int probeType, String probeName) {
		mDevice = null;
		deviceDisconnecting = false;
		Collection<Device2> devices = mThermaLib.getDevices();
		for (Device2 device : devices) {
			// The match is exact and case-sensitive. With no match mDevice stays null, so no
			// listener is added and no status is reported.
			if (getMac(probeName).equals(device.getAddress())) {
				Log.d(TAG, "start(), device name:" + device.getName() + ", address:" + device.getAddress());
				mDevice = device;
				break;
			}
		}
		// A found device gets the listener, replacing one from an earlier start. Connect is called
		// only for a device that is not yet ready; one that is already ready is reported connected.
		if (mDevice != null) {
			removeCallback();
			mThermaLibCallbackHandle = mThermaLib.addListener(mThermalibCallbacks, TAG);
			if (mDevice.isReady()) {
				handleConnectionStateEvent(CONNECTION_ST_CONNECTED);
			} else {
				try {
					mDevice.connect();
				} catch (DeviceException exception) {
					Log.e(TAG, exception.getMessage());
				}
			}
		}

	}

	@Override
	protected void stop() {
		if (mDevice != null) {
			// A ready device is disconnected, and the method returns with the listener still
			// subscribed, so the resulting state change can finish the cleanup.
			if (mDevice.isReady()) {
				mDevice.disconnect();
				deviceDisconnecting = true;
				return;
			} else
				mDevice = null;
		}
		removeCallback();
	}

}
