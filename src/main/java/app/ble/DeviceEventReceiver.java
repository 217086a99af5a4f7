/*
 * Turns the local broadcasts sent by DeviceBase and DeviceManager2 into calls on one
 * DeviceManager.Listener. onReceive sorts each intent by action and by its address extra.
 * Deletions go straight to the listener. Intents with an address are matched to a device through
 * the DeviceManager singleton and dispatched by action. Scan completion without an address is
 * reported on its own.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DeviceEventReceiver extends BroadcastReceiver {

    private DeviceManager.Listener listener;
    private final String tag;

    DeviceEventReceiver(DeviceManager.Listener listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        String address = intent.getStringExtra("uk.co.etiltd.thermalib.daddr");

        // Deletion is checked before the address lookup because forgetDevice removes the device
        // from the manager before broadcasting, so the lookup would find nothing.
        if (action.equals("uk.co.etiltd.thermalib.ddel")) {

            notifyDeviceDeleted(intent);
        } else if (address != null) {

            Device2 device = DeviceManager.getInstance(context).getDevice(address);
            // An unknown address is only logged; dispatch then returns without calling the
            // listener.
            if (device == null) {
                Log.e(tag, String.format("Received broadcast for unknown device: %s", address));
            }

            dispatch(device, intent);
        } else if (action.equals("uk.co.etiltd.thermalib.dscncmplt")) {

            // DeviceManager2.notifyScanComplete sends no address, so its scan-complete intents
            // arrive here rather than in dispatch.
            notifyScanComplete(intent);
        } else
            Log.e(tag, String.format("Unrecognised broadcast ignored: action=%s", action));
    }

    private void notifyDeviceDeleted(Intent intent) {

        String address = intent.getStringExtra("uk.co.etiltd.thermalib.daddr");
        // The listener gets -100 as the transport type when the extra is absent.
        listener.onDeviceDeleted(address, intent.getIntExtra("uk.co.etiltd.thermalib.dtrntyp", -100));
    }

    private void dispatch(Device2 device, Intent intent) {

        if (device == null)
            return;

        String action = intent.getAction();

        // Intents sent by DeviceBase carry their send time; those from DeviceManager2, such as
        // new-device intents, do not, so they get the time of receipt.
        long timestamp = intent.getLongExtra("uk.co.etiltd.thermalib.tmstmp", System.currentTimeMillis());

        if (action.equals("uk.co.etiltd.thermalib.dnew")) {

            Log.d(tag, "Device was found");
            listener.onNewDevice(device, timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.dcnxchng")) {

            Log.i(tag, "Device connection state change to " + device.getConnectionState().toString());
            // The state comes from the device at delivery time, not from the intent.
            listener.onDeviceConnectionStateChanged(device, device.getConnectionState(), timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.dmsg")) {

            String msg = intent.getStringExtra("uk.co.etiltd.thermalib.dmsgcontent");
            Log.d(tag, String.format("Device message: %s", msg));
            listener.onMessage(device, msg, timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.dupd")) {

            listener.onDeviceUpdated(device, timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.drfrcmplt")) {

            Log.d(tag, "Device refresh complete");
            listener.onRefreshComplete(device, timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.drdy")) {

            Log.d(tag, "Device ready");
            listener.onDeviceReady(device, timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.dscncmplt")) {

            Log.d(tag, "Device scan complete");
            // Reached only for a scan-complete intent that also carries an address.
            listener.onScanComplete(
                    intent.getIntExtra("uk.co.etiltd.thermalib.dscnerrnum", 0),
                    intent.getIntExtra("uk.co.etiltd.thermalib.dcount", 0));
        } else if (action.equals("uk.co.etiltd.thermalib.dnot")) {

            Log.d(tag, "Device notification");
            listener.onDeviceNotificationReceived(device,
                    intent.getIntExtra("uk.co.etiltd.thermalib.dnotid", 0),
                    intent.getByteArrayExtra("uk.co.etiltd.thermalib.dnotpyld"),
                    timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.drssi")) {

            Log.d(tag, "Device RSSI update");
            // Unlike the other device callbacks, this one passes no timestamp.
            listener.onRssiUpdated(device, intent.getIntExtra("uk.co.etiltd.thermalib.drssival", Integer.MIN_VALUE));
        } else if (action.equals("uk.co.etiltd.thermalib.dbat")) {

            Log.d(tag, "Device Battery update");
            listener.onBatteryLevelReceived(device, intent.getIntExtra("uk.co.etiltd.thermalib.dbatlev", 0), timestamp);
        } else if (action.equals("uk.co.etiltd.thermalib.unxdscn")) {

            Log.d(tag, "Device Unexpected Disconnection");
            listener.onUnexpectedDeviceDisconnection(device, timestamp);
        }
    }

    private void notifyScanComplete(Intent intent) {

        listener.onScanComplete(
                intent.getIntExtra("uk.co.etiltd.thermalib.dscnerrnum", 0),
                intent.getIntExtra("uk.co.etiltd.thermalib.dcount", 0));
    }


}
