/*
 * Shared base for the GATT protocol classes. Subclass field initializers declare characteristics
 * with addCharacteristicInfo and name UUIDs with registerServiceUuid, and the subclass constructor
 * then hands both collections to the BleDevice through registerAll. Once a BluetoothGatt is
 * available, bindCharacteristic looks up each declaration through the device and keeps the ones it
 * finds. enableNotifications then writes the client configuration descriptors for the device's
 * notify and indicate sets through its GATT queue.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract class BaseProtocol {
    /**
     * Common entry for both contracts: bindGatt receives the connected GATT, and getServiceUuids
     * lists the services the implementation reads.
     */
    interface GattProtocol {
        void bindGatt(BluetoothGatt gatt);
        UUID[] getServiceUuids();
    }

    interface SensorProtocol extends GattProtocol {
        boolean isSensorEnabled(int position);
        float getReading(int position);
        boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic);
        int getNotificationType(BluetoothGattCharacteristic characteristic);
        Device2.TemperatureUnit getUnit();
        byte[] getRawData(BluetoothGattCharacteristic characteristic);
        int getSensorCount();
    }

    interface DeviceProtocol extends GattProtocol {
        int getProtocolVersion(BluetoothGattCharacteristic characteristic);
        boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic);
        int getBatteryLevel();
        String getSerialNumber();
    }

    private final UUID clientConfigUuid = registerServiceUuid("CCCD", "00002902-0000-1000-8000-00805f9b34fb");
    private BleDevice connection;
    protected final UUID serviceUuid = registerServiceUuid("Northwind Private Service", "45544942-4c55-4554-4845-524db87ad700");
    private List<Binding> characteristicInfos = new ArrayList<>();
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    private HashMap<UUID, String> uuidNames;

    /**
     * "Dev9" gives 1, "Dev10" gives 2, "1.0" gives 3, and any other text gives -2. That keeps an
     * unknown revision distinct from the -1 that DeviceInfoProtocol returns while it is still
     * waiting.
     */
    static int parseVersion(String versionString) {
        if (versionString.equals("Dev10")) {
            return 2;
        }
        if (versionString.equals("1.0")) {
            return 3;
        }
        if (versionString.equals("Dev9")) {
            return 1;
        }
        return -2;
    }

    BaseProtocol(BleDevice deviceConnection) {
        connection = deviceConnection;
    }

    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        connection.getGattQueue().writeDescriptor(descriptor);
    }

    private void applyDescriptorFlags(Set<BluetoothGattCharacteristic> characteristics, int flag) {
        // Set the requested bit in each client characteristic configuration descriptor
        for (BluetoothGattCharacteristic charac : characteristics) {
            // A characteristic with no descriptor of the CCCD UUID is skipped.
            BluetoothGattDescriptor descriptor = charac.getDescriptor(clientConfigUuid);
            if (descriptor != null) {
                byte[] previousValue = descriptor.getValue();
                byte[] requestedValue;
                // The flag is ORed into the first cached byte and the second byte is kept, so a
                // cached {0x01, 0x00} with flag 2 becomes {0x03, 0x00}. With nothing cached, the
                // value is {flag, 0}.
                if (previousValue != null) {
                    requestedValue = new byte[] {
                            (byte) (previousValue[0] | flag),
                            (byte) (previousValue[1])
                    };
                } else {
                    requestedValue = new byte[] {(byte)flag, 0};
                }
                // setValue updates the descriptor's local copy before the write is queued, so a
                // later pass over the same descriptor reads the merged value.
                descriptor.setValue(requestedValue);
                writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Returns null when the device finds no match. Only characteristics that are found get
     * appended, so getCharacteristics lists everything bound so far.
     */
    protected BluetoothGattCharacteristic bindCharacteristic(BluetoothGatt gatt, Binding characteristicInfo) {
        final BluetoothGattCharacteristic characteristic = connection.findCharacteristic(gatt, characteristicInfo);

        if (characteristic != null) {
            characteristics.add(characteristic);
        }
        return characteristic;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text.
     */
    protected Binding addCharacteristicInfo(String name, UUID serviceUuid, String uuid, int properties) {
        Binding characteristicInfo = new Binding(name, serviceUuid, UUID.fromString(uuid), properties);
        characteristicInfos.add(characteristicInfo);
        return characteristicInfo;
    }

    protected UUID registerServiceUuid(String name, String shortServiceUuid) {
        UUID serviceUUID = UUID.fromString(shortServiceUuid);
        // Field initializers in this class call this first, so the map is made on the first call;
        // an initializer of its own would run after theirs and drop their names.
        if (uuidNames == null) {
            uuidNames = new HashMap<>();
        }
        uuidNames.put(serviceUUID, name);
        return serviceUUID;
    }

    /**
     * Subclasses call this at the end of their constructors, after their field initializers have
     * run, so every declaration is already collected.
     */
    protected void registerAll() {
        connection.registerBindings(characteristicInfos, uuidNames);
    }

    protected boolean isCharacteristicAvailable(BluetoothGattCharacteristic characteristic, int length) {
        return connection.checkMinLength(characteristic, length);
    }

    /**
     * Returns an empty string, not null, when the characteristic is missing or fails the
     * availability check.
     */
    protected String readString(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null && isCharacteristicAvailable(characteristic, -1)) {
            return characteristic.getStringValue(0);
        }
        return "";
    }

    /**
     * Reads four bytes little-endian as a 32-bit integer and reinterprets the bits as an IEEE 754
     * float. For example, bytes 00 00 20 41 give 0x41200000, which is 10.0f.
     */
    protected float readFloat(BluetoothGattCharacteristic characteristic, int offset) {
        return Float.intBitsToFloat(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset));
    }

    /**
     * A characteristic in both sets gets two queued writes, and the second carries 0x03 because
     * the first already set the cached value to 0x01.
     */
    void enableNotifications() {
        // CCCD value bits: 1 enables notifications, 2 enables indications
        applyDescriptorFlags(connection.getNotifySet(), 1);
        applyDescriptorFlags(connection.getIndicateSet(), 2);
    }

    /**
     * Returns the live list, not a copy.
     */
    Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }
}
