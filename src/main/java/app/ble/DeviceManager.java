/*
 * Abstract API over a set of Device2 objects: look up by address, list, forget, scan, and register
 * or remove listeners. getInstance hands creation to DeviceManager2.getInstance2, Listener lists
 * the callbacks a manager can deliver, and ListenerAdapter implements every one of them as an
 * empty method.
 */
package app.ble;

import android.content.Context;

import java.util.List;

public abstract class DeviceManager {
    /**
     * Returns whatever DeviceManager2.getInstance2 returns for the context; this class adds no
     * caching of its own.
     */
    public static DeviceManager getInstance(Context context) {
        return DeviceManager2.getInstance2(context);
    }

    public abstract Object addListener(Listener listener, String tag);

    public abstract boolean forgetDevice(Device2 device);

    public abstract Device2 getDevice(String address);

    public abstract List<Device2> getDevices();

    public abstract void removeListener(Object receiver);

    public abstract boolean startScan(int duration);

    /**
     * Every callback has an empty body, so a subclass overrides only the events it needs and
     * ignores the rest.
     */
    public static class ListenerAdapter implements Listener {
        @Override
        public void onBatteryLevelReceived(Device2 device, int batteryLevel, long timestamp) {
        }

        @Override
        public void onDeviceConnectionStateChanged(Device2 device, Device2.ConnectionState state, long timestamp) {
        }

        @Override
        public void onDeviceNotificationReceived(Device2 device, int status, byte[] data, long timestamp) {
        }

        @Override
        public void onDeviceReady(Device2 device, long timestamp) {
        }

        @Override
        public void onDeviceUpdated(Device2 device, long timestamp) {
        }

        @Override
        public void onMessage(Device2 device, String message, long timestamp) {
        }

        @Override
        public void onNewDevice(Device2 device, long timestamp) {
        }

        @Override
        public void onRefreshComplete(Device2 device, long timestamp) {
        }

        @Override
        public void onRssiUpdated(Device2 device, int rssi) {
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device2 device, long timestamp) {
        }

        @Override
        public void onScanComplete(int code, int deviceCount) {
        }

        @Override
        public void onDeviceDeleted(String address, int transportType) {
        }
    }

    /**
     * All callbacks carry a timestamp except onRssiUpdated, onScanComplete and onDeviceDeleted;
     * onDeviceDeleted names the device by address and transport type rather than by a Device2
     * object.
     */
    public interface Listener {
        void onBatteryLevelReceived(Device2 device, int percentage, long timestamp);

        void onDeviceConnectionStateChanged(Device2 device, Device2.ConnectionState connectionState, long timestamp);

        void onDeviceDeleted(String address, int transportType);

        void onDeviceNotificationReceived(Device2 device, int status, byte[] data, long timestamp);

        void onDeviceReady(Device2 device, long timestamp);

        void onDeviceUpdated(Device2 device, long timestamp);

        void onMessage(Device2 device, String code, long timestamp);

        void onNewDevice(Device2 device, long timestamp);

        void onRefreshComplete(Device2 device, long timestamp);

        void onRssiUpdated(Device2 device, int rssi);

        void onScanComplete(int code, int deviceCount);

        void onUnexpectedDeviceDisconnection(Device2 device, long timestamp);
    }
}
