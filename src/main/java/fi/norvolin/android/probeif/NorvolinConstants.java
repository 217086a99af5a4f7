/*
 * Integer codes shared by the service and its clients: message kinds 1–9, connection states PS_*
 * and probe types PT_*; ETIService tags NEWVALUE messages with PT_ETILTD_BT.
 */
package fi.norvolin.android.probeif;

public class NorvolinConstants {
	
	public static final int REGISTER_CLIENT = 1;
	public static final int UNREGISTER_CLIENT = 2;
	public static final int SET_DEMO = 3;
	public static final int SET_DEBUG = 4;
	public static final int SET_BTDEVICE = 5;
	public static final int SET_PROBETYPE = 6;
	public static final int SET_CHANNEL = 7;
	public static final int NEWVALUE = 8;
	public static final int PROBE_STATUS = 9;
	/**
	 * Connection states are numbered from 0 in their own range, so they overlap the message codes.
	 */
	public static final int PS_CONNECTED = 0;
	public static final int PS_DISCONNECTED = 1;
	public static final int PS_CONNECTING = 2;
	public static final int PS_INITIALIZING = 3;
	public static final int PS_CONNECT_FAILED = 4;
	public static final int PT_NONE = 0;
	public static final int PT_CSP_SERIAL = 1;
	public static final int PT_CSP_BT = 2;
	public static final int PT_ETILTD_BT = 3;

}
