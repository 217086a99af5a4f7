/*
 * Drives a probe through the NorvolinProbeIF service over Messenger IPC. start binds the service.
 * Once it is bound, the connection callback registers mMessenger as the reply address and then
 * sends the selected probe type, the bonded device that matches the stored label, and the channel
 * setting. Replies arrive in IncomingMessageHandler, which maps the probe status to CONNECTION_ST
 * codes and turns measurement bundles into temperature, button or contamination events. stop stops
 * and unbinds the service and marks the provider disconnected.
 */
package com.norvolin.base.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.orhanobut.logger.Logger;
import com.norvolin.base.BaseApplication;

import fi.norvolin.android.probeif.NorvolinCSPProbe;
import fi.norvolin.android.probeif.NorvolinConstants;
import fi.norvolin.android.probeif.NorvolinProbeIF;
import fi.norvolin.android.probeif.NorvolinTemperProbe;

import java.util.Set;

public class ProbeIfProvider extends BTProvider {

	/**
	 * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * creates the provider, and messages are handled on that thread.
	 */
	class IncomingMessageHandler extends Handler {

		/**
		 * Last mapped status, used only to promote connecting to connected when the first
		 * measurement arrives.
		 */
		private int connectionStatus = CONNECTION_ST_UNKNOWN;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NorvolinConstants.PROBE_STATUS: // sensor status changed
					// The listener gets the raw service status first and the mapped code second;
					// for example, PS_CONNECT_FAILED goes unchanged to updateStatus but as
					// CONNECTING to the connection listeners.
					mListener.updateStatus(msg.arg1);
					connectionStatus = fixConnectionST(msg.arg1);
					mListener.notifyConnectionListeners(connectionStatus);
					break;
				case NorvolinConstants.NEWVALUE: // sensor measurement
					// A measurement while still connecting means the probe is connected.
					if (BTProvider.CONNECTION_ST_CONNECTING == connectionStatus) {
						connectionStatus = BTProvider.CONNECTION_ST_CONNECTED;
						mListener.notifyConnectionListeners(connectionStatus);
					}
					handleMeasurementValue(msg);
					break;
				case NorvolinConstants.SET_PROBETYPE: // probe type changed
					mListener.updateType(msg.arg1);
					break;
				case NorvolinConstants.SET_CHANNEL: // alpha/beta channel changed
					// A reported channel below 3 makes the provider send channel 3 again; a value
					// of 3 or more is left as it is.
					if (msg.arg1 < 3)
						setAlphaBetaChannel();
					break;
				default:
					break;
			}
		}

	}

	private final int FULL_BATTERY_MILLIV = 1500;
	private final int EMPTY_BATTERY_MILLIV = 1100;
	/**
	 * Created once with the provider, so the same reply address is registered on every bind.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());
	private Context mContext;
	private BluetoothDevice mCurrentDevice;
	/**
	 * Set by start before binding and read by bluetoothDeviceChanged once the service connects.
	 */
	private String mSelectedProbeName = "";
	private int mSelectedProbeType = 0;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The earlier device is cleared here, and bluetoothDeviceChanged looks it up again
			// from the stored label.
			mCurrentDevice = null;
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, NorvolinConstants.REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				mConnection = this;
				// Set only after REGISTER_CLIENT has been sent. A RemoteException skips this and
				// the three sends below, and handleMeasurementValue drops measurements while the
				// flag is false.
				mIsConnected = true;
				probeChanged();
				bluetoothDeviceChanged();
				setAlphaBetaChannel();
			} catch (RemoteException e) {
				Logger.e("exception onServiceConnected : %s", e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service process goes away; afterwards every send helper logs an
			// error instead of sending.
			mService = null;
			mIsConnected = false;
		}

	};

	private Messenger mService;

	int batteryLevelEventCounter = 0;

	ProbeIfProvider(Context context, Listener listener) {
		mListener = listener;
		mContext = context;
		mSharedPreferences = context.getSharedPreferences(BaseApplication.DEVICE_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	private void bluetoothDeviceChanged() {
		if (mService == null) {
			Logger.e("Service is null");
			return;
		}
		// "Probe (X)" gives "X"; a label with no brackets gives an empty address, so no device is
		// sent.
		String mac = getMac(mSelectedProbeName);
		mCurrentDevice = null;
		Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (mac.length() > 0) {
			for (BluetoothDevice device : bondedDevices) {
				// Only bonded devices are searched, and addresses are compared without regard to
				// case.
				if (device.getAddress().equalsIgnoreCase(mac)) {
					mCurrentDevice = device;
					break;
				}
			}
		}
		if (mCurrentDevice != null) {
			try {
				mService.send(Message.obtain(null, NorvolinConstants.SET_BTDEVICE, mCurrentDevice));
			} catch (RemoteException e) {
				Logger.e(e.toString());
			}
		}
	}

	private void handleCSPMeasurement(Bundle data) {
		try {
			// The class loader is set first so the probe object can be read from the bundle. Any
			// exception is logged and the event is dropped.
			data.setClassLoader(NorvolinCSPProbe.class.getClassLoader());
			NorvolinCSPProbe cspProbe = data.getParcelable(null);
			if (cspProbe != null) {
				mListener.updateContamination(cspProbe.alpha_bqpcm2, cspProbe.beta_bqpcm2, cspProbe.channel);
			}
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
	}

	private void handleETILTDMeasurement(Bundle data) {
		try {
			data.setClassLoader(NorvolinTemperProbe.class.getClassLoader());
			NorvolinTemperProbe probe = data.getParcelable(null);
			if (probe != null) {
				// Bit 0 of status decides the event: when it is set, the values go out as a button
				// event, and otherwise as a temperature reading.
				if ((probe.status & 1) != 0)
					mListener.notifyButtonEvent(probe.value_1, probe.value_2);
				else
					mListener.updateTemperature(probe.value_1, probe.value_2);
			}
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
	}

	private void handleMeasurementValue(Message msg) {
		// Measurements that arrive before the service connects or after stop are logged and
		// dropped.
		if (!mIsConnected) {
			Logger.e("Device is not connected");
			return;
		}
		// arg1 carries the probe type of the measurement; any other type is only logged.
		switch (msg.arg1) {
			case NorvolinConstants.PT_CSP_BT: // CSP probe
				handleCSPMeasurement(msg.getData());
				break;
			case NorvolinConstants.PT_ETILTD_BT: // ETILTD temperature probe
				handleETILTDMeasurement(msg.getData());
				break;
			default:
				Logger.e("No handle for this probetype");
				break;
		}
	}

	private void notifyBatteryLevel(int batteryMilliv) {
		if (batteryLevelEventCounter % 10 == 0) {
			int level = 100 * (batteryMilliv - EMPTY_BATTERY_MILLIV) / (FULL_BATTERY_MILLIV - EMPTY_BATTERY_MILLIV);
			mListener.updateBatteryLevel(level);
		}
		batteryLevelEventCounter++;
	}

	private void probeChanged() {
		String error = "Service is null";
		if (mService != null) {
			try {
				// arg1 carries the selected probe type and arg2 is 0.
				mService.send(Message.obtain(null, NorvolinConstants.SET_PROBETYPE, mSelectedProbeType, 0));
				return;
			} catch (RemoteException e) {
				error = e.getMessage();
			}
		}
		Logger.e(error);
	}

	private void setAlphaBetaChannel() {
		String error = "Can't set alpha beta channel.";
		if (mService != null) {
			try {
				// The channel is always sent as 3.
				mService.send(Message.obtain(null, NorvolinConstants.SET_CHANNEL, 3, 0));
				return;
			} catch (RemoteException err) {
				error = err.toString();
			}
		}
		Logger.e(error);
	}

	@Override
	protected int fixConnectionST(int probeSt) {
		// With Bluetooth off, or for a status not listed below, the result is UNAVAILABLE, which
		// the manager treats as a failure that stops the provider.
		int newSt = CONNECTION_ST_UNAVAILABLE;
		if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			switch (probeSt) {
				case NorvolinConstants.PS_CONNECTED:
					newSt = CONNECTION_ST_CONNECTED;
					break;
				case NorvolinConstants.PS_DISCONNECTED:
					newSt = CONNECTION_ST_DISCONNECTED;
					break;
				case NorvolinConstants.PS_CONNECTING:
				case NorvolinConstants.PS_INITIALIZING:
				// A failed attempt is reported as still connecting, not as a failure.
				case NorvolinConstants.PS_CONNECT_FAILED:
					newSt = CONNECTION_ST_CONNECTING;
					break;
				default:
					break;
			}
		}
		return newSt;
	}

	@Override
	int getType() {
		return PROVIDER_PROBEIF;
	}

	@Override
	protected void start(int probeType, String probeName) {
		// Stored before binding because they are read once the service connects.
		mSelectedProbeType = probeType;
		mSelectedProbeName = probeName;
		Intent intent = new Intent(mContext, NorvolinProbeIF.class);
		try {
			// BIND_AUTO_CREATE creates the service if it is not running; a bind error is only
			// logged.
			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
	}

	@Override
	protected void stop() {
		try {
			Intent intent = new Intent(mContext, NorvolinProbeIF.class);
			// An exception from either call is logged and caught, so the state below is still
			// reset.
			mContext.stopService(intent);
			mContext.unbindService(mConnection);
		} catch (Exception ex) {
			Logger.e(ex.toString());
		}
		// unbindService does not call onServiceDisconnected, so the connection is dropped here.
		mService = null;
		mIsConnected = false;
	}

}
