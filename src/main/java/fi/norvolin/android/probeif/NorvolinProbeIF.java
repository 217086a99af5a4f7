package fi.norvolin.android.probeif;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Bound probe interface service. The client talks to it through a Messenger with the
 * NorvolinConstants codes; the worker for the selected probe type (CSPService or ETIService) runs
 * on its own thread and reports status (PROBE_STATUS, arg1) and readings (NEWVALUE) back to the
 * client registered with REGISTER_CLIENT.
 */
public class NorvolinProbeIF extends Service {
	private static final String TAG = "NorvolinProbeIF";

	/**
	 * The device the worker connects to; the worker waits while it is null.
	 */
	volatile BluetoothDevice btdevice;
	private volatile Messenger client;
	private boolean demo = false;
	private int probeType = NorvolinConstants.PT_NONE;
	private CSPService csp;
	private ETIService eti;
	private Thread worker;

	/**
	 * Handles the client's messages on the thread that creates the service. arg1 carries the value
	 * of SET_DEMO (non-zero is on), SET_PROBETYPE and SET_CHANNEL; obj carries the
	 * BluetoothDevice of SET_BTDEVICE. Probe type and an accepted channel are echoed back.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NorvolinConstants.REGISTER_CLIENT:
					client = msg.replyTo;
					break;
				case NorvolinConstants.SET_DEMO:
					demo = msg.arg1 != 0;
					if (csp != null) csp.setDemo(demo);
					if (eti != null) eti.setDemo(demo);
					break;
				case NorvolinConstants.SET_BTDEVICE:
					// A running worker drops the link to the previous device and reconnects.
					if (btdevice != null) {
						if (csp != null) csp.resetBt();
						if (eti != null) eti.resetBt();
					}
					btdevice = (BluetoothDevice) msg.obj;
					break;
				case NorvolinConstants.SET_PROBETYPE:
					startWorker(msg.arg1);
					sendToClient(Message.obtain(null, NorvolinConstants.SET_PROBETYPE, probeType, 0));
					break;
				case NorvolinConstants.SET_CHANNEL:
					// Only the CSP worker has channels.
					if (csp != null && csp.setChannel(msg.arg1))
						sendToClient(Message.obtain(null, NorvolinConstants.SET_CHANNEL, msg.arg1, 0));
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Stops the current worker and starts the one for the type; PT_NONE and unknown types run
	 * none.
	 */
	private void startWorker(int type) {
		stopWorker();
		probeType = type;
		Runnable r;
		if (type == NorvolinConstants.PT_CSP_SERIAL || type == NorvolinConstants.PT_CSP_BT) {
			r = csp = new CSPService(this);
			csp.setDemo(demo);
		} else if (type == NorvolinConstants.PT_ETILTD_BT) {
			r = eti = new ETIService(this);
			eti.setDemo(demo);
		} else {
			return;
		}
		worker = new Thread(r);
		worker.start();
	}

	/**
	 * The worker closes its socket and reports PS_DISCONNECTED as it ends.
	 */
	private void stopWorker() {
		if (csp != null) csp.done();
		if (eti != null) eti.done();
		if (worker != null) worker.interrupt();
		csp = null;
		eti = null;
		worker = null;
	}

	void debug(String s) {
		Log.d(TAG, s);
	}

	/**
	 * Returns false when no client is registered or it can no longer be reached.
	 */
	boolean sendToClient(Message msg) {
		Messenger c = client;
		if (c == null) return false;
		try {
			c.send(msg);
			return true;
		} catch (RemoteException e) {
			client = null;
			return false;
		}
	}

	void updateProbeStatus(int status) {
		sendToClient(Message.obtain(null, NorvolinConstants.PROBE_STATUS, status, 0));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		stopWorker();
		super.onDestroy();
	}

}
