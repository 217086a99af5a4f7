/*
 * Base for Bluetooth probe providers. Subclasses map their own connection states onto the
 * CONNECTION_ST codes, report status and readings through the Listener, and keep mIsConnected
 * current. The manager drives them through start and stop, and getMac takes the address back out
 * of the "name (address)" label that the manager builds.
 */
package com.norvolin.base.devices;

import android.content.SharedPreferences;

public abstract class BTProvider {

	public static final int CONNECTION_ST_UNKNOWN = 0;

	public static final int CONNECTION_ST_UNAVAILABLE = 1;
	public static final int CONNECTION_ST_AVAILABLE = 2;
	public static final int CONNECTION_ST_DISCONNECTED = 3;
	public static final int CONNECTION_ST_DISCONNECTING = 4;
	public static final int CONNECTION_ST_CONNECTING = 5;
	public static final int CONNECTION_ST_CONNECTED = 6;
	public static final int CONNECTION_ST_UNSUPPORTED = 7;

	public static final int PROBE_LOW_BATTERY_LIMIT = 20;

	public static final int PROVIDER_UNKNOWN = 0;
	public static final int PROVIDER_PROBEIF = 1;
	public static final int PROVIDER_THERMALIB = 2;

	public static final int SCANNING_DURATION = 5;

	public static final String SELECTED_DEVICE = "selected-bluetooth-device";
	public static final String SELECTED_DEVICE_NONE = "None";

	public static final String SELECTED_PROBETYPE = "selected-probetype";

	/**
	 * Set by each subclass constructor; the subclasses send connection codes, status and readings
	 * to it.
	 */
	Listener mListener;

	SharedPreferences mSharedPreferences;

	/**
	 * Written only by the subclasses, when their service or device connects or disconnects, and
	 * read through isConnected.
	 */
	boolean mIsConnected = false;

	public interface Listener {

		void notifyButtonEvent(double value, double repetitions);

		void notifyConnectionListeners(int newStatus);

		void updateBatteryLevel(int level);

		void updateContamination(double alpha, double beta, int channel);

		void updateStatus(int newStatus);

		void updateTemperature(double value, double repetitions);

		void updateType(int probeType);

	}

	/**
	 * Turns a provider-specific state number into one of the CONNECTION_ST codes above.
	 */
	protected abstract int fixConnectionST(int probeSt);

	/**
	 * Takes the text between the last '(' and the last ')'; for example, "Probe (X)" gives "X". A
	 * label with no brackets, with brackets in the wrong order, or with '(' as its first character
	 * gives an empty string.
	 */
	String getMac(String deviceAsString) {
		String mac = "";
		int startIndex = deviceAsString.lastIndexOf('(');
		int endIndex = deviceAsString.lastIndexOf(')');
		if (startIndex > 0 && endIndex > startIndex)
			mac = deviceAsString.substring(startIndex + 1, endIndex);
		return mac;
	}

	abstract int getType();

	boolean isConnected() {
		return mIsConnected;
	}

	protected abstract void start(int probeType, String probeName);

	protected abstract void stop();

}
