/*
 * Implements both the device and sensor interfaces with constants and holds no fields, so results
 * never depend on call order or on a connection. It describes a device with no sensors, no
 * services and no notifications that measures in Celsius.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

// Protocol that does nothing and answers with empty or default values
class NullProtocol implements BaseProtocol.DeviceProtocol, BaseProtocol.SensorProtocol {

    /**
     * 0 matches none of parseVersion's results (1 to 3, or -2) and differs from
     * DeviceInfoProtocol's -1 not-ready value.
     */
    @Override
    public int getProtocolVersion(BluetoothGattCharacteristic characteristic) {
        return 0;
    }

    @Override
    public void bindGatt(BluetoothGatt gatt) {
        // NOP
    }

    @Override
    public boolean isSensorEnabled(int position) {
        return false;
    }

    /**
     * Returns 0.0f, not the -9999.0f no-reading value the sensor protocols use.
     */
    @Override
    public float getReading(int position) {
        return 0.0f;
    }

    @Override
    public boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public int getNotificationType(BluetoothGattCharacteristic characteristic) {
        return 0;
    }

    /**
     * Returns a fresh zero-length array on each call, as getRawData does.
     */
    @Override
    public UUID[] getServiceUuids() {
        return new UUID[0];
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public Device2.TemperatureUnit getUnit() {
        return Device2.TemperatureUnit.CELSIUS;
    }

    @Override
    public byte[] getRawData(BluetoothGattCharacteristic characteristic) {
        return new byte[0];
    }

    @Override
    public int getSensorCount() {
        return 0;
    }
}
