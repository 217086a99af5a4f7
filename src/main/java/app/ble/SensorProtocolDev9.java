/*
 * Reads temperatures from the private service. Field initializers declare two sensor
 * reading/settings pairs plus instrument-settings and command/notification characteristics.
 * bindGatt binds them, keeping the reading and settings lists index-aligned, and then enables
 * notifications. A reading is a four-byte float, with -9999.0f meaning no value, and the unit and
 * the second sensor's switch come from bytes of the instrument settings value.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class SensorProtocolDev9 extends BaseProtocol implements BaseProtocol.SensorProtocol {
    private BluetoothGattCharacteristic instrumentSettings;
    private BluetoothGattCharacteristic notificationCharacteristic;
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> settingsCharacteristics = new ArrayList<>();
    private final Binding sensor1ReadingInfo = addCharacteristicInfo("Sensor 1 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad701", Binding.FLAG_READ | Binding.FLAG_NOTIFY);
    private final Binding sensor2ReadingInfo = addCharacteristicInfo("Sensor 2 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad703", Binding.FLAG_READ | Binding.FLAG_NOTIFY);
    private final Binding commandsNotificationsInfo = addCharacteristicInfo("Commands+Notifications", serviceUuid, "45544942-4c55-4554-4845-524db87ad705", Binding.FLAG_READ | Binding.FLAG_WRITE | Binding.FLAG_NOTIFY);
    private final Binding sensor1SettingsInfo = addCharacteristicInfo("Sensor 1 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad707", Binding.FLAG_READ | Binding.FLAG_WRITE);
    private final Binding sensor2SettingsInfo = addCharacteristicInfo("Sensor 2 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad708", Binding.FLAG_READ | Binding.FLAG_WRITE);
    private final Binding instrumentSettingsInfo = addCharacteristicInfo("Instrument Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad709", Binding.FLAG_READ | Binding.FLAG_WRITE);
    /**
     * Parallel to readingInfos: index i in both arrays belongs to the same sensor.
     */
    private final Binding[] settingsInfos = new Binding[]{sensor1SettingsInfo, sensor2SettingsInfo};
    private final Binding[] readingInfos = new Binding[]{sensor1ReadingInfo, sensor2ReadingInfo};
    private final UUID[] serviceUuids = new UUID[]{ serviceUuid };

    /**
     * registerAll runs after the field initializers, so all six bindings are collected.
     */
    SensorProtocolDev9(BleDevice deviceConnection) {
        super(deviceConnection);
        registerAll();
    }

    private final static byte[] faultPatternA =
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * Four 0xff bytes; a reading buffer matching this is logged as a sensor fault.
     */
    private final static byte[] faultPatternB =
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    @Override
    public void bindGatt(BluetoothGatt gatt) {
        Log.d("BLEProtocol.dev9", "setCharacteristics() called");
        bindCharacteristics(gatt);
        enableNotifications();
    }

    /**
     * Position 0 is always enabled. Position 1 is enabled only when instrument settings pass the
     * six-byte check and byte 5 is 0x01. Positions above 1 report false, and negative ones are
     * judged by byte 5 like position 1.
     */
    @Override
    public boolean isSensorEnabled(int position) {
        if (position == 0) {
            return true;
        }
        boolean enabled = false;
        if (position <= 1) {
            if (isCharacteristicAvailable(instrumentSettings, 6)) {
                enabled = instrumentSettings.getValue()[5] == (byte)0x1;
            }
        }
        return enabled;
    }

    /**
     * There is no enablement or range check here, and the position indexes readingCharacteristics
     * directly. The -9999.0f default is kept when the four-byte check fails or the buffer matches
     * the fault pattern, and a fault is logged with the zero-based position.
     */
    @Override
    public float getReading(int position) {
        float reading = -9999.0f;
        BluetoothGattCharacteristic characteristic = readingCharacteristics.get(position);
        if (isCharacteristicAvailable(characteristic, 4)) {
            final byte[] buffer = characteristic.getValue();
            if (!Util.regionMatches(buffer, 0, faultPatternB, 0, faultPatternB.length)) {
                reading = readFloat(characteristic, 0);
            } else {
                Log.e("BLEProtocol.dev9", String.format("SENSOR FAULT: Sensor %d", position));
            }
        }

        return reading;
    }

    /**
     * A sensor's reading is bound only when its settings characteristic is found. So if sensor 1's
     * settings are absent but sensor 2's are found, index 0 of both lists refers to sensor 2. A
     * reading that is not found is still appended as null.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        instrumentSettings = bindCharacteristic(gatt, instrumentSettingsInfo);
        notificationCharacteristic = bindCharacteristic(gatt, commandsNotificationsInfo);

        for (int i = 0; i < settingsInfos.length; i++) {
            BluetoothGattCharacteristic characteristic = bindCharacteristic(gatt, settingsInfos[i]);
            if (characteristic != null) {
                settingsCharacteristics.add(characteristic);
                readingCharacteristics.add(bindCharacteristic(gatt, readingInfos[i]));
            }
        }
    }

    @Override
    public boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return (characteristic == notificationCharacteristic);
    }

    @Override
    public int getNotificationType(BluetoothGattCharacteristic characteristic) {
        // Maps the notification id to an event code; 0 means no event
        if (characteristic == notificationCharacteristic) {
            // The id is read little-endian from offset 0, so bytes 03 00 give 3, which passes
            // through. Any id outside 1 to 3, such as 0 or 4, gives 0.
            int notifyId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            Log.d("BLEProtocol.dev9", String.format("NOTIFICATION RECEIVED: id=%04x", notifyId));
            switch (notifyId) {
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                default:
                    return 0;
            }
        }
        return 0;
    }

    @Override
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Byte 0 equal to 1 means Fahrenheit. Any other value, or a value failing the one-byte check,
     * gives Celsius.
     */
    @Override
    public Device2.TemperatureUnit getUnit() {
        Device2.TemperatureUnit temperatureUnit = Device2.TemperatureUnit.CELSIUS;
        if (isCharacteristicAvailable(instrumentSettings, 1)) {
            temperatureUnit = instrumentSettings.getValue()[0] == 1 ? Device2.TemperatureUnit.FAHRENHEIT : Device2.TemperatureUnit.CELSIUS;
        }
        return temperatureUnit;
    }

    @Override
    public byte[] getRawData(BluetoothGattCharacteristic characteristic) {
        return EmptyBytes.EMPTY;
    }

    /**
     * Counts the settings characteristics found, 0 to 2, and the reading list is aligned with it.
     */
    @Override
    public int getSensorCount() {
        return settingsCharacteristics.size();
    }
}
