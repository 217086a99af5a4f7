/*
 * Builds one IntentFilter with thirteen fixed actions when the class loads and registers receivers
 * for it with the app's LocalBroadcastManager. Only broadcasts sent through that manager inside
 * this process reach them, and every receiver shares the same filter.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class BroadcastHelper {
    private static IntentFilter actionFilter = new IntentFilter();
    static {
        actionFilter.addAction("uk.co.etiltd.thermalib.dnew");
        actionFilter.addAction("uk.co.etiltd.thermalib.ddel");
        actionFilter.addAction("uk.co.etiltd.thermalib.dscncmplt");
        actionFilter.addAction("uk.co.etiltd.thermalib.dcnxchng");
        actionFilter.addAction("uk.co.etiltd.thermalib.dmsg");
        actionFilter.addAction("uk.co.etiltd.thermalib.dupd");
        actionFilter.addAction("uk.co.etiltd.thermalib.drfrcmplt");
        actionFilter.addAction("uk.co.etiltd.thermalib.drdy");
        actionFilter.addAction("uk.co.etiltd.thermalib.dnot");
        actionFilter.addAction("uk.co.etiltd.thermalib.dscnerr");
        actionFilter.addAction("uk.co.etiltd.thermalib.drssi");
        actionFilter.addAction("uk.co.etiltd.thermalib.dbat");
        actionFilter.addAction("uk.co.etiltd.thermalib.unxdscn");
    }

    static void registerReceiver(Context context, DeviceEventReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, actionFilter);
    }

    /**
     * Anything that is not a BroadcastReceiver, including null, is ignored without error.
     */
    static void unregisterReceiver(Context context, Object object) {
        if (object instanceof BroadcastReceiver) {
            BroadcastReceiver receiver = (BroadcastReceiver) object;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
