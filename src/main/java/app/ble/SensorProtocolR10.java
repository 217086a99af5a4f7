/*
 * Reads temperatures from the same private-service layout as SensorProtocolDev9, and also binds a
 * trim-settings characteristic. A reading is returned only for a valid, enabled sensor and is
 * checked against the range of the input type encoded in instrument settings byte 6. Otherwise it
 * becomes -9999.0f. Sensor names come from each sensor's user settings, and notification ids 0 to
 * 4 pass through while every other id is reported as 6.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class SensorProtocolR10 extends BaseProtocol implements BaseProtocol.SensorProtocol {
    private BluetoothGattCharacteristic instrumentSettings;
    private BluetoothGattCharacteristic trimSettings;
    private BluetoothGattCharacteristic notificationCharacteristic;
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> settingsCharacteristics = new ArrayList<>();
    final Binding sensor1ReadingInfo =
            addCharacteristicInfo("Sensor 1 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad701", Binding.FLAG_READ | Binding.FLAG_NOTIFY);
    final Binding sensor2ReadingInfo =
            addCharacteristicInfo("Sensor 2 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad703", Binding.FLAG_READ | Binding.FLAG_NOTIFY);
    final Binding commandsNotificationsInfo =
            addCharacteristicInfo("Commands+Notifications", serviceUuid, "45544942-4c55-4554-4845-524db87ad705", Binding.FLAG_READ | Binding.FLAG_WRITE | Binding.FLAG_NOTIFY);
    final Binding sensor1SettingsInfo =
            addCharacteristicInfo("Sensor 1 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad707", Binding.FLAG_READ | Binding.FLAG_WRITE);
    final Binding sensor2SettingsInfo =
            addCharacteristicInfo("Sensor 2 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad708", Binding.FLAG_READ | Binding.FLAG_WRITE);
    final Binding instrumentSettingsInfo =
            addCharacteristicInfo("Instrument Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad709", Binding.FLAG_READ | Binding.FLAG_WRITE);
    final Binding trimSettingsInfo =
            addCharacteristicInfo("TrimSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad70a", Binding.FLAG_READ | Binding.FLAG_WRITE);
    /**
     * Index i of userSettingsInfos and readingInfos belongs to the same sensor.
     */
    final Binding[] userSettingsInfos = new Binding[]{sensor1SettingsInfo, sensor2SettingsInfo};
    final Binding[] readingInfos = new Binding[]{sensor1ReadingInfo, sensor2ReadingInfo};
    private final UUID[] serviceUuids = new UUID[]{ serviceUuid };

    SensorProtocolR10(BleDevice deviceConnection) {
        super(deviceConnection);
        registerAll();
    }

    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    private static final byte[] faultPatternA =
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * Four 0xff bytes; a reading buffer matching this is logged as a sensor fault.
     */
    private static final byte[] faultPatternB =
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    /**
     * Swaps a value outside the input type's range for -9999.0f and logs it under the sensor's
     * name. -9999.0f itself passes unlogged even when it lies below the range minimum, so an
     * existing no-value result is not reported as out-of-range.
     */
    private float checkRange(float value, String dataSourceName, int sensorPosition) {
        Measurement.Range range = getInputType(sensorPosition).getRange();
        if ((value < range.min || value > range.max) && value != -9999.0f) {
            Log.e("BLEProtocol_R1.0", String.format("%s(%s): OUT-OF-RANGE VALUE RECEIVED", getSensorName(sensorPosition), dataSourceName));
            return -9999.0f;
        }

        return value;
    }

    /**
     * Accepts only positions 0 and 1, matching the two declared sensors, and does not check how
     * many were actually bound.
     */
    private boolean isValidSensor(int position) {
        return position >= 0 && position < 2;
    }

    @Override
    public void bindGatt(BluetoothGatt gatt) {
        Log.d("BLEProtocol_R1.0", "setCharacteristics() called");
        bindCharacteristics(gatt);
        enableNotifications();
    }

    /**
     * Same rule as SensorProtocolDev9: position 0 is always on, and position 1 is on only when
     * byte 5 of instrument settings is 0x01.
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
     * The checks run in order: position 0 or 1, sensor enabled, four-byte availability, fault
     * pattern, then range. Any failure leaves -9999.0f. Faults are logged one-based, so position 0
     * logs as Sensor 1.
     */
    @Override
    public float getReading(int position) {
        float reading = -9999.0f;
        if (isValidSensor(position) && isSensorEnabled(position)) {
            BluetoothGattCharacteristic characteristic = readingCharacteristics.get(position);
            if (isCharacteristicAvailable(characteristic, 4)) {
                byte[] buffer = characteristic.getValue();
                if (!Util.regionMatches(buffer, 0, faultPatternB, 0, faultPatternB.length)) {
                    reading = checkRange(readFloat(characteristic, 0), "Reading", position);
                } else {
                    Log.e("BLEProtocol_R1.0", String.format("SENSOR FAULT: Sensor %d", position + 1));
                }
            }
        }

        return reading;
    }

    /**
     * A reading is bound only when its user settings are found, so list indexes follow the found
     * sensors, and a reading that is not found is appended as null.
     */
    public void bindCharacteristics(BluetoothGatt gatt) {
        instrumentSettings = bindCharacteristic(gatt, instrumentSettingsInfo);
        trimSettings = bindCharacteristic(gatt, trimSettingsInfo);
        notificationCharacteristic = bindCharacteristic(gatt, commandsNotificationsInfo);

        for (int i = 0; i < userSettingsInfos.length; i++) {
            BluetoothGattCharacteristic characteristic = bindCharacteristic(gatt, userSettingsInfos[i]);
            if (characteristic != null) {
                settingsCharacteristics.add(characteristic);
                readingCharacteristics.add(bindCharacteristic(gatt, readingInfos[i]));
            }
        }
    }

    /**
     * Needs a valid position inside the found settings list and a value passing the 20-byte check.
     * The text is decoded as UTF-8 through Util.decodeBytes with arguments 8 and 12, then trimmed.
     * Any failed check yields "".
     */
    public String getSensorName(int position) {
        String result = "";
        if (isValidSensor(position)) {
            if (position < settingsCharacteristics.size()) {
                BluetoothGattCharacteristic characteristic = settingsCharacteristics.get(position);
                if (characteristic != null && isCharacteristicAvailable(characteristic, 20)) {
                    byte[] buffer = characteristic.getValue();
                    result = Util.decodeBytes(buffer, 8, 12, utf8Charset);
                }
            }
        }
        return result.trim();
    }

    @Override
    public boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return (characteristic == notificationCharacteristic);
    }

    @Override
    public int getNotificationType(BluetoothGattCharacteristic characteristic) {
        // Maps the notification id to an event code; 0 means no event
        if (characteristic == notificationCharacteristic) {
            // The id is read little-endian from offset 0, so bytes 04 00 give 4 unchanged. Any id
            // above 4, such as 5, gives 6, and any other characteristic gives 0.
            int notifyId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            Log.d("BLEProtocol_R1.0", String.format("NOTIFICATION RECEIVED: id=%04x", notifyId));
            switch (notifyId) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                default:
                    return 6;
            }
        }
        return 0;
    }

    public Measurement.InputType getInputType(int position) {
        if (isValidSensor(position)) {
            if (isCharacteristicAvailable(instrumentSettings, 7)) {
                // Low nibble holds sensor 1's input type, high nibble sensor 2's
                int val = instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                // For example, byte 6 = 0x21 gives 1 (K thermocouple) for position 0 and 2 (fixed
                // K thermocouple) for position 1. The byte is read unsigned, so the shift brings
                // in no sign bits.
                if (position == 1) {
                    val = val >> 4;
                }
                val = val & 0xf;
                switch (val) {
                    case 0:
                        return Measurement.InputType.INPUT_TYPE_UNKNOWN;
                    case 1:
                        return Measurement.InputType.INPUT_TYPE_K_THERMOCOUPLE;
                    case 2:
                        return Measurement.InputType.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
                }
                // Codes 3 to 15 have no case and give INPUT_TYPE_UNKNOWN, as do an invalid
                // position and a value failing the seven-byte check.
                return Measurement.InputType.INPUT_TYPE_UNKNOWN;
            }
        }
        return Measurement.InputType.INPUT_TYPE_UNKNOWN;
    }

    @Override
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Byte 0 equal to 1 means Fahrenheit. Anything else, or a value failing the one-byte check,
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
     * Counts the user settings characteristics found, 0 to 2.
     */
    @Override
    public int getSensorCount() {
        return settingsCharacteristics.size();
    }
}
