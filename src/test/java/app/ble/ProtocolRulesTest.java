/*
 * Checks the GATT protocols against a simulated thermometer's characteristics: each test binds
 * fresh protocol objects to the served GATT, writes values into characteristics, then reads what
 * the protocol makes of them.
 */
package app.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GATT protocols' rules, on the characteristics of a played thermometer: which protocol a
 * device's revisions pick, which readings count as faults, and how notification ids map to events.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /**
     * Built with Dev9, which parseVersion maps to 1, the version the revision check below expects.
     */
    private final BleThermometer thermometer = new BleThermometer("00:11:22:33:44:55", "Dev9");

    private BleDevice device() {
        return new BleDevice(RuntimeEnvironment.getApplication(), thermometer.device, null);
    }

    /**
     * Binding to the served GATT gives the protocol the characteristics that the tests later set
     * values on.
     */
    private SensorProtocolR10 r10() {
        SensorProtocolR10 protocol = new SensorProtocolR10(device());
        protocol.bindCharacteristics(thermometer.servedGatt());
        return protocol;
    }

    private SensorProtocolDev9 dev9() {
        SensorProtocolDev9 protocol = new SensorProtocolDev9(device());
        protocol.bindCharacteristics(thermometer.servedGatt());
        return protocol;
    }

    @Test
    public void versionComesFromHardwareRevisionOnceBothRevisionsAreRead() {
        // Names map to versions case-sensitively: lower-case dev10 is not recognised and gives -2.
        assertEquals(1, BaseProtocol.parseVersion("Dev9"));
        assertEquals(2, BaseProtocol.parseVersion("Dev10"));
        assertEquals(3, BaseProtocol.parseVersion("1.0"));
        assertEquals(-2, BaseProtocol.parseVersion("dev10"));

        DeviceInfoProtocol info = new DeviceInfoProtocol(device());
        info.bindCharacteristics(thermometer.servedGatt());
        // Reading the hardware revision (0x2a27) alone gives -1 because the other revision is
        // still missing; after 0x2a28 both are known, and the result 1 matches parseVersion of
        // Dev9.
        assertEquals(-1, info.getProtocolVersion(thermometer.characteristic(BleThermometer.sig(0x2a27))));
        assertEquals(1, info.getProtocolVersion(thermometer.characteristic(BleThermometer.sig(0x2a28))));
    }

    @Test
    public void allOnesReadingIsAFaultAndR10AlsoRejectsOutOfRange() {
        SensorProtocolR10 r10 = r10();
        SensorProtocolDev9 dev9 = dev9();
        BluetoothGattCharacteristic reading1 = thermometer.characteristic(BleThermometer.READING_1);
        BluetoothGattCharacteristic reading2 = thermometer.characteristic(BleThermometer.READING_2);

        reading1.setValue(BleThermometer.celsius(21.5f));
        assertEquals(21.5f, r10.getReading(0), 0f);
        // Four 0xFF bytes form the fault value, and both protocols turn it into -9999.
        reading1.setValue(new byte[] {-1, -1, -1, -1});
        assertEquals(-9999f, r10.getReading(0), 0f);
        assertEquals(-9999f, dev9.getReading(0), 0f);
        // Sensor 2 is the fixed type-K input, -50 to 300 °C.
        reading2.setValue(BleThermometer.celsius(400f));
        // 400 lies above the type-K range, so R10 reports the -9999 fault while Dev9 passes the
        // value through.
        assertEquals(-9999f, r10.getReading(1), 0f);
        assertEquals(400f, dev9.getReading(1), 0f);
    }

    @Test
    public void notificationIdsMapToEvents() {
        SensorProtocolR10 r10 = r10();
        SensorProtocolDev9 dev9 = dev9();
        BluetoothGattCharacteristic commands = thermometer.characteristic(BleThermometer.COMMANDS);
        int[] ids = {0, 1, 2, 3, 4, 5, 0x0100};
        int[] r10Events = {0, 1, 2, 3, 4, 6, 6};
        int[] dev9Events = {0, 1, 2, 3, 0, 0, 0};
        for (int i = 0; i < ids.length; i++) {
            // Ids are written low byte first, so 0x0100 becomes the bytes 0 and 1; R10 maps 5 and
            // 0x0100 to event 6, while Dev9 knows only 0 to 3 and maps the rest to 0.
            commands.setValue(new byte[] {(byte) ids[i], (byte) (ids[i] >> 8)});
            assertEquals("R10 id " + ids[i], r10Events[i], r10.getNotificationType(commands));
            assertEquals("Dev9 id " + ids[i], dev9Events[i], dev9.getNotificationType(commands));
        }
        // A characteristic other than the command one yields event 0.
        assertEquals(0, r10.getNotificationType(thermometer.characteristic(BleThermometer.READING_1)));
    }
}
