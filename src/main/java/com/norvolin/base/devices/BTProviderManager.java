/*
 * Process-wide singleton that owns at most one BTProvider and acts as that provider's Listener.
 * setProvider chooses the provider, and startProvider and stopProvider drive it. Connection codes
 * from the provider are stored as the current status and passed to every registered
 * ConnectionListener, while readings go to the single DataListener, if one is set. The selected
 * device label and probe type are kept in the device SharedPreferences. setProvider must come
 * before startProvider, because startProvider does nothing without a provider and a failure status
 * stops and clears it.
 */
package com.norvolin.base.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.norvolin.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class BTProviderManager implements BTProvider.Listener {

	public interface ConnectionListener {
		void onDeviceConnected();

		void onDeviceConnecting();

		void onDeviceConnectionFailed();

		void onDeviceDisconnected();

		void onDeviceDisconnecting();

		void onDeviceInitializing();

	}

	public interface DataListener {

		void onBatteryLevelReceived(int level);

		void onContaminationMeasurementReceived(double alpha, double beta, int channel);

		void onETILTDButtonPressed(double value, double repetitions);

		void onProbeChannelChanged(int channel);

		void onProbeMeasurementCompleted();

		void onProbeStatusChanged(int newStatus);

		void onProbeTypeChanged(int probeType);

		void onTemperatureMeasurementReceived(double value, double repetitions);

	}

	/**
	 * volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile BTProviderManager mInstance;
	/**
	 * Opened once, in the first getInstance call, and shared by all later calls.
	 */
	private static SharedPreferences mSharedPreferences;

	private final String TAG = getClass().getSimpleName();

	private BTProvider mProvider = null;
	private List<ConnectionListener> mConnectionListeners = new ArrayList<>();
	private DataListener mDataListener;
	/**
	 * Last code passed to notifyConnectionListeners; a provider swap resets it to 0.
	 */
	private int mCurrentProbeStatus = BTProvider.CONNECTION_ST_UNKNOWN;

	private BTProviderManager() {
	}

	/**
	 * The context is used only on the first call, to open the preferences; later calls ignore it.
	 */
	public static BTProviderManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (BTProviderManager.class) {
				if (mInstance == null) {
					mSharedPreferences = context.getSharedPreferences(BaseApplication.DEVICE_PREFERENCES,
							Context.MODE_PRIVATE);
					mInstance = new BTProviderManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Stops a provider of another type and replaces it, or keeps an existing ProbeIf provider. The
	 * status resets to 0 only for a new provider; like setThermalibProvider, a kept provider keeps
	 * its status.
	 */
	private void setProbeIfProvider(Context context) {
		if (mProvider == null) {
			mProvider = new ProbeIfProvider(context, this);
		} else if (mProvider.getType() != BTProvider.PROVIDER_PROBEIF) {
			// The old provider is stopped before it is dropped so that its service binding or
			// device listener is released.
			mProvider.stop();
			mProvider = new ProbeIfProvider(context, this);
		} else {
			return;
		}
		mCurrentProbeStatus = BTProvider.CONNECTION_ST_UNKNOWN;
	}

	private void setThermalibProvider(Context context) {
		if (mProvider == null) {
			mProvider = new ThermalibProvider(context, this);
		} else if (mProvider.getType() == BTProvider.PROVIDER_THERMALIB) {
			return;
		} else {
			mProvider.stop();
			mCurrentProbeStatus = BTProvider.CONNECTION_ST_UNKNOWN;
			mProvider = new ThermalibProvider(context, this);
		}
	}

	/**
	 * A new listener is sent the current status at once, unless that status is still 0: nothing
	 * has been reported yet, and the failure branch of notifyConnectionListeners would clear the
	 * saved device and stop the provider.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		// A listener that is already registered is ignored and is not sent the status again.
		if (!mConnectionListeners.contains(listener)) {
			mConnectionListeners.add(listener);
			if (mCurrentProbeStatus != BTProvider.CONNECTION_ST_UNKNOWN)
				notifyConnectionListeners(mCurrentProbeStatus);
		}
	}

	/**
	 * Builds the label that the providers' getMac parses back; "Probe" and "X" give "Probe (X)".
	 */
	public String getDeviceFullName(String deviceName, String macAddress) {
		return deviceName + " (" + macAddress + ")";
	}

	public int getProviderType() {
		if (mProvider != null) {
			return mProvider.getType();
		}
		return BTProvider.PROVIDER_UNKNOWN;
	}

	public String getSelectedBTDevice() {
		// Gives "None" when nothing is saved, and also after a failure status has reset the saved
		// device.
		return mSharedPreferences.getString(BTProvider.SELECTED_DEVICE, BTProvider.SELECTED_DEVICE_NONE);
	}

	public int getSelectedProbetype() {
		// Gives 0 when no probe type has been saved.
		return mSharedPreferences.getInt(BTProvider.SELECTED_PROBETYPE, 0);
	}

	public boolean isConnected() {
		// True only when a provider exists and it reports itself connected.
		return !(mProvider == null || !mProvider.isConnected());
	}

	public boolean isProviderConnected() {
		return !(mProvider == null || !mProvider.isConnected());
	}

	@Override
	public void notifyButtonEvent(double value, double repetitions) {
		if (mDataListener != null)
			mDataListener.onETILTDButtonPressed(value, repetitions);
	}

	@Override
	public void notifyConnectionListeners(int newStatus) {
		Log.d(TAG, "notifyConnectionListeners(), newStatus:" + newStatus);
		// The status is stored before the loop, so it is kept even with no listeners; in that case
		// the failure branch never runs, and the saved device and the provider both stay.
		mCurrentProbeStatus = newStatus;
		for (ConnectionListener listener : mConnectionListeners) {
			switch (newStatus) {
				case BTProvider.CONNECTION_ST_CONNECTED:
					listener.onDeviceConnected();
					break;
				case BTProvider.CONNECTION_ST_CONNECTING:
					listener.onDeviceConnecting();
					break;
				case BTProvider.CONNECTION_ST_DISCONNECTED:
					listener.onDeviceDisconnected();
					break;
				case BTProvider.CONNECTION_ST_AVAILABLE:
					listener.onDeviceInitializing();
					break;
				case BTProvider.CONNECTION_ST_DISCONNECTING:
					listener.onDeviceDisconnecting();
					break;
				// Covers UNKNOWN, UNAVAILABLE, UNSUPPORTED and any other code. With several
				// listeners the save repeats for each one, but only the first stopProvider call
				// stops anything, because it sets mProvider to null.
				default:
					saveSelectedBTDevice(BTProvider.SELECTED_DEVICE_NONE);
					listener.onDeviceConnectionFailed();
					stopProvider();
					break;
			}
		}
	}

	public void registerDataListener(DataListener listener) {
		// Only one data listener is held, and a new registration replaces the old one.
		mDataListener = listener;
	}

	public void removeConnectionListener(ConnectionListener listener) {
		mConnectionListeners.remove(listener);
	}

	public void saveProbetype(int probeType) {
		mSharedPreferences.edit().putInt(BTProvider.SELECTED_PROBETYPE, probeType).apply();
	}

	public void saveSelectedBTDevice(String device) {
		mSharedPreferences.edit().putString(BTProvider.SELECTED_DEVICE, device).apply();
	}

	public void setProvider(int providerType, Context context) {
		// An unknown type is only logged, and the current provider stays in place.
		switch (providerType) {
			case BTProvider.PROVIDER_PROBEIF:
				setProbeIfProvider(context);
				break;
			case BTProvider.PROVIDER_THERMALIB:
				setThermalibProvider(context);
				break;
			default:
				Logger.e("Unknown mProvider.");
				break;
		}
	}

	public void startProvider(int probeType, String selectedDevice) {
		if (mProvider != null) {
			// Does nothing after stopProvider or a failure status until setProvider is called
			// again.
			mProvider.start(probeType, selectedDevice);
		}
	}

	public void stopProvider() {
		if (mProvider != null) {
			mProvider.stop();
			mProvider = null;
		}
	}

	public void unRegisterDataListener() {
		mDataListener = null;
	}

	@Override
	public void updateBatteryLevel(int level) {
		if (mDataListener != null)
			mDataListener.onBatteryLevelReceived(level);
	}

	@Override
	public void updateContamination(double alpha, double beta, int channel) {
		if (mDataListener != null)
			mDataListener.onContaminationMeasurementReceived(alpha, beta, channel);
	}

	@Override
	public void updateStatus(int newStatus) {
		if (mDataListener != null)
			mDataListener.onProbeStatusChanged(newStatus);
	}

	@Override
	public void updateTemperature(double value, double repetitions) {
		if (mDataListener != null)
			mDataListener.onTemperatureMeasurementReceived(value, repetitions);
	}

	@Override
	public void updateType(int probeType) {
		if (mDataListener != null)
			mDataListener.onProbeTypeChanged(probeType);
	}

}
