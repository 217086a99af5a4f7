package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays a BLE thermometer on Robolectric's radio: it advertises the maker's data to the LE scan
 * callback, serves the device information, battery and private services, and answers the app's
 * GATT requests one at a time, as the device would, through the callback the app registered.
 */
public class BleThermometer {
    public static final int MAKER_ID = 886;
    public static final String BATTERY = sig(0x2a19);
    public static final String READING_1 = "45544942-4c55-4554-4845-524db87ad701";
    public static final String READING_2 = "45544942-4c55-4554-4845-524db87ad703";
    public static final String COMMANDS = "45544942-4c55-4554-4845-524db87ad705";
    public static final String INSTRUMENT = "45544942-4c55-4554-4845-524db87ad709";
    private static final UUID CCCD = UUID.fromString(sig(0x2902));

    public final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    /** The radio's answers, delivered in order by answerAll. */
    private final Queue<Runnable> answers = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Sensor 1 reads 25.0 °C; the instrument shows °F with both sensors on (type K, fixed type K). */
    public BleThermometer(String address, String hardwareRevision) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Thermometer");
        service(sig(0x1800));
        service(sig(0x1801));
        BluetoothGattService info = service(sig(0x180a));
        for (int uuid = 0x2a24; uuid <= 0x2a29; uuid++) {
            add(info, sig(uuid), false, ("info-" + Integer.toHexString(uuid)).getBytes());
        }
        add(info, sig(0x2a27), false, hardwareRevision.getBytes());
        add(service(sig(0x180f)), BATTERY, true, new byte[] {90});
        BluetoothGattService sensors = service("45544942-4c55-4554-4845-524db87ad700");
        add(sensors, READING_1, true, celsius(25f));
        add(sensors, READING_2, true, celsius(20f));
        add(sensors, COMMANDS, true, new byte[] {0, 0});
        add(sensors, "45544942-4c55-4554-4845-524db87ad707", false, Arrays.copyOf("12345678Probe one".getBytes(), 20));
        add(sensors, "45544942-4c55-4554-4845-524db87ad708", false, Arrays.copyOf("12345678Probe two".getBytes(), 20));
        add(sensors, INSTRUMENT, false, new byte[] {1, 0, 0, 0, 0, 1, 0x21});
        add(sensors, "45544942-4c55-4554-4845-524db87ad70a", false, new byte[8]);
    }

    static String sig(int shortUuid) {
        return String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid);
    }

    /** A reading as the thermometer sends it: the float's bits, little-endian. */
    public static byte[] celsius(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /** One advertisement to the running LE scan: flags, then manufacturer data under companyId. */
    public static void advertise(BluetoothDevice device, int companyId) {
        byte[] record = {2, 1, 6, 5, (byte) 0xff, (byte) companyId, (byte) (companyId >> 8), 1, 2, 0, 0};
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, record);
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, String uuid, boolean notifies, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        if (c == null) {
            c = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ
                    | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0), BluetoothGattCharacteristic.PERMISSION_READ);
            if (notifies) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
            characteristics.put(uuid, c);
        }
        c.setValue(value);
    }

    public BluetoothGattCharacteristic characteristic(String uuid) {
        return characteristics.get(uuid);
    }

    /** A connection of the thermometer's own, its services discovered, for the protocol rules. */
    BluetoothGatt servedGatt() {
        BluetoothGatt served = ShadowBluetoothGatt.newInstance(device);
        for (BluetoothGattService service : services) {
            shadowOf(served).addDiscoverableService(service);
        }
        served.discoverServices();
        return served;
    }

    /**
     * Takes the connection the app opened, reports it connected and answers every request the app
     * makes until it has none left.
     */
    public BluetoothGatt acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            radio.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic c : characteristics.values()) {
            radio.allowCharacteristicNotification(c);
        }
        app = radio.getGattCallback();
        // The shadow answers at once; the answers are held back and given one at a time.
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                answers.add(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                answers.add(() -> app.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                answers.add(() -> app.onDescriptorWrite(g, d, status));
            }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        while (!answers.isEmpty()) {
            answers.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return gatt;
    }

    /** The characteristic's new value, notified only if the app turned that on in its CCCD. */
    public void send(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        c.setValue(value);
        byte[] cccd = c.getDescriptor(CCCD).getValue();
        if (cccd != null && (cccd[0] & 3) != 0) {
            app.onCharacteristicChanged(gatt, c, value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
