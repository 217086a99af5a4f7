package app.ble.api;

/**
 * Listener for a device's connection. BleDevice keeps the one it is given and drops it when its
 * GATT connection closes; it calls no methods on it.
 */
public interface ConnectionListener {
}
