/*
 * Reads the standard Device Information and Battery services. Field initializers name four
 * standard service UUIDs and declare seven characteristics: six readable ones and a readable,
 * notifying battery level. bindGatt resolves them against the connected GATT before enabling
 * notifications. The getters decode the held values (serial and revisions as strings, battery as
 * one unsigned byte). getProtocolVersion is fed characteristics as they arrive and returns a
 * version only once both revision strings are captured.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Collection;
import java.util.UUID;

class DeviceInfoProtocol extends BaseProtocol implements BaseProtocol.DeviceProtocol, BaseProtocol.GattProtocol {
    protected static String TAG = "BLEProtocolDelegate";
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    /**
     * Filled by getProtocolVersion and null until the matching revision characteristic has been
     * passed in.
     */
    private String softwareVersion = null;
    private String hardwareVersion = null;
    private final UUID genericAccessUuid = registerServiceUuid("Generic Access Service", "00001800-0000-1000-8000-00805f9b34fb");
    private final UUID genericAttributeUuid = registerServiceUuid("Generic Attribute Service", "00001801-0000-1000-8000-00805f9b34fb");
    private final UUID batteryServiceUuid = registerServiceUuid("Battery Service", "0000180f-0000-1000-8000-00805f9b34fb"); // short form .... 180F
    private final UUID deviceInfoUuid = registerServiceUuid("Device Information Service", "0000180a-0000-1000-8000-00805f9b34fb"); // 180a

    private final Binding serialNumberInfo = addCharacteristicInfo("Serial Number", deviceInfoUuid, "00002a25-0000-1000-8000-00805f9b34fb", Binding.FLAG_READ); // 2A25
    private final Binding modelNumberInfo = addCharacteristicInfo("Model Number", deviceInfoUuid, "00002a24-0000-1000-8000-00805f9b34fb", Binding.FLAG_READ);
    private final Binding manufacturerInfo = addCharacteristicInfo("Manufacturer name", deviceInfoUuid, "00002a29-0000-1000-8000-00805f9b34fb", Binding.FLAG_READ);
    private final Binding hardwareRevisionInfo = addCharacteristicInfo("Hardware Revision", deviceInfoUuid, "00002a27-0000-1000-8000-00805f9b34fb", Binding.FLAG_READ);
    private final Binding firmwareRevisionInfo = addCharacteristicInfo("Firmware Revision", deviceInfoUuid, "00002a26-0000-1000-8000-00805f9b34fb", Binding.FLAG_READ);
    private final Binding softwareRevisionInfo = addCharacteristicInfo("Software Revision", deviceInfoUuid, "00002a28-0000-1000-8000-00805f9b34fb", Binding.FLAG_READ);
    private final Binding batteryLevelInfo = addCharacteristicInfo("Battery Level", batteryServiceUuid, "00002a19-0000-1000-8000-00805f9b34fb",  Binding.FLAG_READ | Binding.FLAG_NOTIFY);
    private final UUID[] serviceUuids = new UUID[] {genericAccessUuid, genericAttributeUuid, batteryServiceUuid, deviceInfoUuid};

    /**
     * registerAll runs after the field initializers above, so all seven bindings and four service
     * names are already collected.
     */
    DeviceInfoProtocol(BleDevice deviceConnection) {
        super(deviceConnection);
        registerAll();
    }

    /**
     * Matches by identity against the bound fields. It returns -1 until both revisions are
     * captured, and after that the hardware revision alone decides, so "Dev10" gives 2. Because
     * readString returns "" rather than null, a hardware revision that could not be read still
     * counts as captured and parses to -2.
     */
    @Override
    public int getProtocolVersion(BluetoothGattCharacteristic characteristic) {
        if (characteristic == hardwareRevisionCharacteristic) {
            hardwareVersion = getHardwareRevision();
        } else if (characteristic == softwareRevisionCharacteristic) {
            softwareVersion = getSoftwareRevision();
        }
        if (hardwareVersion != null && softwareVersion != null) {
            return parseVersion(hardwareVersion);
        }
        return -1;
    }

    @Override
    public void bindGatt(BluetoothGatt gatt) {
        Log.d(TAG, "setCharacteristics() called");
        bindCharacteristics(gatt);
        enableNotifications();
    }

    /**
     * A characteristic that is not found leaves its field null, and the getters then return "" or
     * 0.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        Log.d(TAG, "bindCharacteristics() called");
        serialNumberCharacteristic = bindCharacteristic(gatt, serialNumberInfo);
        modelNumberCharacteristic = bindCharacteristic(gatt, modelNumberInfo);
        manufacturerCharacteristic = bindCharacteristic(gatt, manufacturerInfo);
        hardwareRevisionCharacteristic = bindCharacteristic(gatt, hardwareRevisionInfo);
        firmwareRevisionCharacteristic = bindCharacteristic(gatt, firmwareRevisionInfo);
        softwareRevisionCharacteristic = bindCharacteristic(gatt, softwareRevisionInfo);
        batteryLevelCharacteristic = bindCharacteristic(gatt, batteryLevelInfo);
    }

    @Override
    public boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic == batteryLevelCharacteristic;
    }

    /**
     * Widens the base method to public without changing what it returns.
     */
    @Override
    public Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return super.getCharacteristics();
    }

    /**
     * Reads byte 0 as unsigned, 0 to 255, so 0x64 gives 100. A missing characteristic, or one
     * failing the one-byte check, also gives 0.
     */
    @Override
    public int getBatteryLevel() {
        if (batteryLevelCharacteristic != null) {
            if (isCharacteristicAvailable(batteryLevelCharacteristic, 1)) {
                return batteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
        }
        return 0;
    }

    @Override
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public String getSerialNumber() {
        return readString(serialNumberCharacteristic);
    }

    public String getHardwareRevision() {
        return readString(hardwareRevisionCharacteristic);
    }

    public String getSoftwareRevision() {
        return readString(softwareRevisionCharacteristic);
    }
}
