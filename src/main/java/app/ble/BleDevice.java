/*
 * Represents one BLE sensor device and walks it from connection to a ready state through the
 * GattCallback. On connect the device is reset to protocol version 0, services are discovered, the
 * service protocol is bound and every readable characteristic is queued for reading. The version
 * read back selects a sensor protocol, whose characteristics are read before a final queued
 * command calls finishInitialisation. The gatt, the command queue, the characteristic sets and the
 * protocol objects are shared by the callback, the SensorChannel readers and the public methods.
 * Update notifications stay suppressed until initialisation finishes, and the characteristic sets
 * are cleared on each new connection and on close.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import app.ble.BaseProtocol.DeviceProtocol;
import app.ble.BaseProtocol.SensorProtocol;
import app.ble.api.ConnectionListener;
import app.ble.command.CommandQueue.CommandCallback;
import app.ble.command.CommandQueue.CommandStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressLint({"DefaultLocale"})
class BleDevice extends DeviceBase {
    // Standard Client Characteristic Configuration descriptor UUID; only a successful write to
    // this descriptor leads onDescriptorWrite to turn on local notification delivery.
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothDevice device;
    private final BluetoothGattCallback gattCallback;
    // Last state reported by the GATT callback, or STATE_CONNECTING just after connectGatt;
    // connect uses it to ignore repeated requests.
    private int gattState = BluetoothGatt.STATE_DISCONNECTED;
    private ConnectionListener connectionListener;
    // False until finishInitialisation runs. While it is false, notifyUpdate does nothing and
    // changes on sensor notification characteristics are dropped.
    private boolean notificationsEnabled = false;
    // Retry budget and start time for one connect call; connect sets them to 2 and the current
    // time, and retryOrDisconnect consumes them.
    private int retryCount = 0;
    private long connectStartTime = 0;
    // One NullProtocol instance fills both protocol roles until setProtocolVersion installs real
    // ones, so protocol calls made before the version is known still have an object to go to.
    private NullProtocol nullProtocol = new NullProtocol();
    private DeviceProtocol serviceProtocol = nullProtocol;
    private SensorProtocol sensorProtocol = nullProtocol;
    // Filled by registerBindings and used only to name services, characteristics and descriptors
    // in log text.
    private Set<Binding> bindings = new HashSet<>();
    private HashMap<UUID, String> characteristicNames = new HashMap<>();

    // Characteristics sorted by the flags of the binding they were found for in
    // findCharacteristic; one characteristic can sit in several sets.
    private Set<BluetoothGattCharacteristic> allCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> readCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> writeCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> notifyCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> indicateCharacteristics = new HashSet<>();
    private int protocolVersion = -1;
    private BluetoothGatt gatt;
    private BleCommandQueue commandQueue;
    // Lists the five sets so clearCharacteristicSets can empty them all in one loop; a new set
    // must be added here too, or it will keep its contents across reconnects.
    private Collection<?>[] characteristicSets = new Collection[]{this.allCharacteristics, this.readCharacteristics, this.writeCharacteristics, this.notifyCharacteristics, this.indicateCharacteristics};

    private class GattCallback extends BluetoothGattCallback {
        private GattCallback() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("BLEDevice", String.format("Device connection state %s => %s", BleDevice.this.getDeviceName(), Util.stateName(newState)));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BLEDevice", String.format("Connection to device '%s' (Address: %s) failed", BleDevice.this.getDeviceName(), BleDevice.this.getAddress()));
            }
            // cancelCommand clears the queue on every state change, including the change to
            // connected.
            BleDevice.this.gattState = newState;
            BleDevice.this.cancelCommand();
            ConnectionState state = ConnectionState.UNKNOWN;
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTING:
                    Util.logSensor(BleDevice.this, "BLE State -> connecting");
                    state = ConnectionState.CONNECTING;
                    break;
                case BluetoothGatt.STATE_CONNECTED:
                    Util.logSensor(BleDevice.this, "BLE State -> connected - reset and start service discovery");
                    // Clearing the sets and selecting version 0 installs a fresh
                    // DeviceInfoProtocol before discovery, and notifications stay off until
                    // initialisation finishes.
                    BleDevice.this.resetForConnect();
                    state = ConnectionState.CONNECTED;
                    BleDevice.this.setNotificationsEnabled(false);
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    Util.logSensor(BleDevice.this, "BLE State -> disconnecting");
                    state = ConnectionState.DISCONNECTING;
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    Util.logSensor(BleDevice.this, "BLE State -> disconnected");
                    // May reconnect and return CONNECTING instead of DISCONNECTED.
                    state = BleDevice.this.retryOrDisconnect();
                    break;
                default:
                    Util.logSensor(BleDevice.this, "BLE State -> unknown");
                    state = ConnectionState.UNKNOWN;
                    break;
            }
            // Refreshing is turned off for every other state, including a retry that reports
            // CONNECTING.
            if (state != ConnectionState.CONNECTED) {
                BleDevice.this.setRefreshing(false);
            }
            BleDevice.this.setConnectionState(state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Util.logSensor(BleDevice.this, "Service discovery complete");
            // The discovery status is not checked: the service protocol is bound to this gatt, and
            // every characteristic in the read set is queued for reading.
            List<BluetoothGattService> services = gatt.getServices();
            Log.d("BLEDevice", String.format("onServicesDiscovered: %d services", services.size()));
            BleDevice.this.logServices(services);
            BleDevice.this.attachGatt(gatt);
            BleDevice.this.setConnectionState(ConnectionState.CONNECTED);
            BleDevice.this.startInitialRead();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Called first and for any status, so a failed read also ends the current command.
            BleDevice.this.commandQueue.completeCurrent();
            Log.d("BLEDevice", String.format("Characteristic read %s for %s", status == BluetoothGatt.GATT_SUCCESS ? "succeeded" : "failed", BleDevice.this.describeCharacteristic(characteristic)));
            // The service protocol turns the value into a version. -2 marks an unsupported device
            // and then falls through into the -1 case, which does nothing more; any other number
            // goes to upgradeProtocol. For example, 2 installs SensorProtocolR10 and starts its
            // reads, followed by notifyUpdate, which stays silent until initialisation has
            // finished.
            int version = BleDevice.this.getServiceValue(characteristic);
            switch (version) {
                case -2:
                    BleDevice.this.onUnsupportedDevice();
                case -1:
                    break;
                default:
                    upgradeProtocol(gatt, version);
                    BleDevice.this.notifyUpdate();
                    return;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleDevice.this.commandQueue.completeCurrent();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BLEDevice", String.format("Characteristic write failed for %s", BleDevice.this.describeCharacteristic(characteristic)));
                return;
            }
            Log.d("BLEDevice", String.format("Characteristic write succeeded for %s", BleDevice.this.describeCharacteristic(characteristic)));
            BleDevice.this.notifyUpdate();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are forwarded only after initialisation. Type 3 is also forwarded and
            // then starts a full re-read.
            if (BleDevice.this.isNotificationCharacteristic(characteristic)) {
                // While notifications are off, changes on notification characteristics are dropped
                // without any update.
                if (BleDevice.this.notificationsEnabled) {
                    int notificationType = BleDevice.this.getNotificationType(characteristic);
                    BleDevice.this.notifyNotification(notificationType, BleDevice.this.getRawData(characteristic));
                    if (notificationType == 3) {
                        Log.e("BLEDevice", "DEVICE DETECTED INVALID SETTING. Re-syncing all values...");
                        BleDevice.this.refreshSensors();
                        return;
                    }
                }
            } else {
                // Other characteristics trigger a battery report when the service protocol marks
                // them as the battery characteristic, then an update, which notifyUpdate still
                // gates.
                if (BleDevice.this.serviceProtocol.isBatteryCharacteristic(characteristic)) {
                    BleDevice.this.notifyBattery(BleDevice.this.getBatteryLevel());
                }
                BleDevice.this.notifyUpdate();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only ends the current command and logs; the value read is not used.
            BleDevice.this.commandQueue.completeCurrent();
            Log.d("BLEDevice", String.format("Descriptor read %s for %s. Status=%d", status == BluetoothGatt.GATT_SUCCESS ? "succeeded" : "failed", BleDevice.this.describeDescriptor(descriptor), status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleDevice.this.commandQueue.completeCurrent();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BLEDevice", String.format("Write of descriptor %s failed", BleDevice.this.describeDescriptor(descriptor)));
                return;
            }
            Log.d("BLEDevice", String.format("Write of descriptor %s succeeded", BleDevice.this.describeDescriptor(descriptor)));
            // Example: value [1] on a characteristic that is in the notify set but not the
            // indicate set passes both flag checks, so notifications are turned on locally.
            if (descriptor.getUuid().equals(BleDevice.CLIENT_CONFIG_UUID) && BleDevice.this.checkDescriptor(descriptor)) {
                BleDevice.this.enableNotifications(descriptor.getCharacteristic());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed RSSI read is still reported, with Integer.MIN_VALUE in place of a reading.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                rssi = Integer.MIN_VALUE;
            }
            BleDevice.this.setRssi(rssi);
            BleDevice.this.notifyRssi(rssi);
        }

        /**
         * Does nothing when the version is unchanged, so finishInitialisation is queued only when
         * a different version is reported. Otherwise it installs and binds the sensor protocol and
         * queues reads of those of its characteristics that are also in the read set. It then
         * queues a command whose execute runs finishInitialisation and returns true without any
         * GATT operation.
         */
        private void upgradeProtocol(BluetoothGatt gatt, int newProtocolVersion) {
            if (newProtocolVersion != BleDevice.this.getProtocolVersion()) {
                Log.i("BLEDevice", String.format("ATTEMPT UPGRADING PROTOCOL FROM %d to %d", BleDevice.this.getProtocolVersion(), newProtocolVersion));
                BleDevice.this.setProtocolVersion(newProtocolVersion);
                BleDevice.this.attachSensorGatt(gatt);
                Collection<BluetoothGattCharacteristic> characteristics = ((BaseProtocol) BleDevice.this.sensorProtocol).getCharacteristics();
                Util.logSensor(BleDevice.this, "Read protocol characteristics");
                BleDevice.this.readCharacteristics(characteristics);
                BleDevice.this.commandQueue.enqueue(new CommandCallback() {
                    @Override
                    public void onResult(CommandStatus status) {
                        Log.d("BLEDevice", String.format("READY Notification: Status : %s", status.toString()));
                    }

                    @Override
                    public boolean execute() {
                        BleDevice.this.finishInitialisation();
                        return true;
                    }
                });
            }
        }
    }

    // Reads through whatever sensorProtocol is current at call time, so a protocol change affects
    // existing channels without recreating them.
    private class SensorChannel extends SensorBase {
        private final int index;

        private SensorChannel(int index) {
            this.index = index;
        }

        @Override
        public float getValue() {
            if (isEnabled()) {
                return BleDevice.this.sensorProtocol.getReading(this.index);
            }
            // -9999.0f is returned for a disabled channel in place of a reading.
            return -9999.0f;
        }

        public boolean isEnabled() {
            return BleDevice.this.sensorProtocol.isSensorEnabled(this.index);
        }

        @Override
        public int getIndex() {
            return this.index;
        }

        @Override
        public Device2 getDevice() {
            return BleDevice.this;
        }
    }

    private void clearCharacteristicSets() {
        for (Collection<?> characteristics : this.characteristicSets) {
            characteristics.clear();
        }
    }


    // Retries only when the link drops while still connecting, budget remains, and connect was
    // called less than 5000 ms ago. Trace: connect at 0 ms sets the budget to 2; drops at 1200 ms
    // and 3000 ms reconnect, leaving budgets 1 and 0; a third drop ends in DISCONNECTED. Retries
    // do not reset connectStartTime. A drop from any state other than CONNECTING reports an
    // unexpected disconnect and closes the gatt.
    private ConnectionState retryOrDisconnect() {

        ConnectionState newState;
        // Retry only while a connection attempt is still fresh
        if ((getConnectionState() == ConnectionState.CONNECTING) &&
                this.retryCount > 0 && (System.currentTimeMillis() - this.connectStartTime < 5000)) {
            this.retryCount--;
            connectGatt();
            newState = ConnectionState.CONNECTING;
            Log.i("BLEDevice", String.format("Retrying connection to device: %s", getDeviceName()));
        } else {
            newState = ConnectionState.DISCONNECTED;
            notifyUnexpectedDisconnect();
            closeGatt();
        }
        return newState;
    }

    private void onUnsupportedDevice() {
        // Reports UNSUPPORTED instead of DISCONNECTED once the gatt is closed.
        closeGatt();
        setConnectionState(ConnectionState.UNSUPPORTED);
    }

    private void resetForConnect() {
        clearCharacteristicSets();
        setProtocolVersion(0);
    }

    private void cancelCommand() {
        if (this.commandQueue != null) {
            this.commandQueue.clear();
        }
    }

    // Closes any previous gatt first, then connects with autoConnect false and the shared
    // callback; each connection gets a new BleCommandQueue bound to its own gatt.
    private void connectGatt() {
        closeGatt();
        Util.logSensor(this, "New Gatt");
        this.gatt = this.device.connectGatt(getContext(), false, this.gattCallback);
        this.commandQueue = new BleCommandQueue(this.gatt, this);
        this.gattState = BluetoothGatt.STATE_CONNECTING;
        setConnectionState(ConnectionState.CONNECTING);
    }

    // Leaves commandQueue in place, but clears the characteristic sets and drops the connection
    // listener reference.
    private void closeGatt() {
        clearCharacteristicSets();
        if (this.gatt != null) {
            this.gatt.close();
        }
        this.gatt = null;
        this.connectionListener = null;
    }

    private void finishInitialisation() {
        Util.logSensor(this, "Start final initialisation");
        // Ready only when every service UUID of both protocols is present. Notifications are
        // turned on before notifyUpdate, which would otherwise be suppressed.
        if (hasRequiredServices()) {
            setNotificationsEnabled(true);
            syncSensors();
            setRefreshing(true);
            Util.logSensor(this, "Ready");
            notifyUpdate();
            return;
        }
        reportUnsupported(getContext().getString(ResourceIds.StringIds.device_not_compatible));
    }

    // False when there is no gatt.
    private boolean hasRequiredServices() {
        boolean present = false;
        if (this.gatt != null) {
            List<BluetoothGattService> services = this.gatt.getServices();
            if (hasServices(services, this.serviceProtocol.getServiceUuids()) && hasServices(services, this.sensorProtocol.getServiceUuids())) {
                present = true;
            }
        }
        return present;
    }

    // Also used for service and descriptor UUIDs; an unregistered UUID gives "unknown".
    private String getCharacteristicName(UUID uuid) {
        String name = this.characteristicNames.get(uuid);
        return name != null ? name : "unknown";
    }

    private void logServices(List<BluetoothGattService> services) {
        Log.d("BLEDevice", "SERVICES:");
        for (BluetoothGattService s : services) {
            Log.d("BLEDevice", "\t" + getCharacteristicName(s.getUuid()));
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                Log.d("BLEDevice", String.format("\t\tCharacteristic: %s", describeCharacteristic(c)));
                for (BluetoothGattDescriptor desc : c.getDescriptors()) {
                    Log.d("BLEDevice", String.format("\t\t\tDescriptor: %s", describeDescriptor(desc)));
                }
            }
        }
    }


    // True when the descriptor flag state matches whether the characteristic is in the target set
    private boolean checkDescriptorFlags(BluetoothGattDescriptor descriptor, int expectation, Set<BluetoothGattCharacteristic> target) {
        int flags = 0;
        byte[] value = descriptor != null ? descriptor.getValue() : null;
        if (value != null) {
            // Only the first byte counts, and a missing descriptor value means no flags set.
            flags = value[0];
        }
        // Reads as ((flags & expectation) == expectation) == contains, so it is true when the bit
        // is set and the characteristic is in the set, or when neither holds.
        return (flags & expectation) == expectation == target.contains(descriptor.getCharacteristic());
    }

    private void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
        Util.logSensor(this, enabled ? "Client Notifications ON" : "Client Notifications OFF");
    }

    @Override
    protected void notifyUpdate() {
        // Every update, from any caller, is dropped while notifications are off.
        if (this.notificationsEnabled) {
            super.notifyUpdate();
        }
    }

    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        // Only turns on local delivery to onCharacteristicChanged; the result is logged and not
        // otherwise acted on.
        if (this.gatt.setCharacteristicNotification(characteristic, true)) {
            Log.d("BLEDevice", String.format("set Notifications for characteristic succeeded : %s", describeCharacteristic(characteristic)));
        } else {
            Log.e("BLEDevice", String.format("set Notifications for characteristic failed! : %s", describeCharacteristic(characteristic)));
        }
    }

    // Linear scan; a binding matches only when both the service UUID and the characteristic UUID
    // match, and null means none does.
    private Binding findBinding(BluetoothGattCharacteristic characteristic) {
        for (Binding binding : this.bindings) {
            if (binding.getServiceUuid().equals(characteristic.getService().getUuid())) {
                if (binding.getCharacteristicUuid().equals(characteristic.getUuid())) return binding;
            }
        }
        return null;
    }

    // Takes the first characteristic in the binding's service whose UUID matches. It records it in
    // allCharacteristics plus one set per flag bit in the binding's properties; for example,
    // FLAG_READ with FLAG_NOTIFY puts it in the all, read and notify sets. With no gatt, no such
    // service or no match, it logs and returns null, leaving the sets unchanged.
    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, Binding binding) {
        BluetoothGattCharacteristic returnCharacteristic = null;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(binding.getServiceUuid());
            if (service != null) {
                for (BluetoothGattCharacteristic bindingCharacteristic : service.getCharacteristics()) {
                    UUID bindingUUID = binding.getCharacteristicUuid();
                    UUID serviceUUID = bindingCharacteristic.getUuid();
                    Log.d("BLEDevice", String.format("COMPARING: binding UUID = \"%s\", service characteristic UUID = \"%s\"(instance %d)", bindingUUID.toString(), serviceUUID.toString(), bindingCharacteristic.getInstanceId()));
                    if (binding.getCharacteristicUuid().equals(bindingCharacteristic.getUuid())) {
                        Log.d("BLEDevice", String.format("Found characteristic for %s", binding.getName()));
                        returnCharacteristic = bindingCharacteristic;
                        break;
                    }
                }
            }
        }
        if (returnCharacteristic == null) {
            Log.e("BLEDevice", String.format("Could not find BLE characteristic for binding: %s", binding.toString()));
            return returnCharacteristic;
        }
        int flags;
        this.allCharacteristics.add(returnCharacteristic);
        flags = binding.getProperties();
        if ((Binding.FLAG_READ & flags) != 0) {
            this.readCharacteristics.add(returnCharacteristic);
        }
        if ((Binding.FLAG_WRITE & flags) != 0) {
            this.writeCharacteristics.add(returnCharacteristic);
        }
        if ((Binding.FLAG_NOTIFY & flags) != 0) {
            this.notifyCharacteristics.add(returnCharacteristic);
        }
        if ((Binding.FLAG_INDICATE & flags) != 0) {
            this.indicateCharacteristics.add(returnCharacteristic);
        }
        return returnCharacteristic;
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Goes through the queue rather than the gatt, so it needs the queue created by
        // connectGatt.
        this.commandQueue.readCharacteristic(characteristic);
    }

    BleDevice(Context context, BluetoothDevice device, ConnectionListener connectionListener) {
        super(context, device.getAddress(), 1);
        this.device = device;
        this.connectionListener = connectionListener;
        // One callback object is kept and reused for every connectGatt call.
        this.gattCallback = new GattCallback();
    }

    String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        String value;
        int instanceID;
        UUID characteristicUuid = characteristic.getUuid();
        UUID serviceUuid = characteristic.getService().getUuid();
        String serviceName = getCharacteristicName(serviceUuid);
        // Output shape: service UUID, then characteristic UUID, the service name with the binding
        // name, the instance id, and the value as a byte array and as text. A null value prints
        // "-" for both forms, and the text uses the platform default charset.
        byte[] data = characteristic.getValue();
        String arrayStringData = "-";
        String stringData = "-";
        if (data != null) {
            arrayStringData = Arrays.toString(data);
            stringData = new String(data);
        }
        instanceID = characteristic.getInstanceId();
        Binding binding = findBinding(characteristic);
        value = binding != null ? binding.getName() : "unknown";
        return String.format("%s:%s (%s:%s)[%d] value %s/%s", serviceUuid.toString(), characteristicUuid.toString(), serviceName, value, instanceID, arrayStringData, stringData);
    }

    void attachGatt(BluetoothGatt gatt) {
        this.serviceProtocol.bindGatt(gatt);
    }

    void readInitialCharacteristics() {
        // Queues one read per characteristic currently in the read set.
        for (BluetoothGattCharacteristic characteristic : getReadSet()) {
            readCharacteristic(characteristic);
        }
    }

    void readCharacteristics(Collection<BluetoothGattCharacteristic> characteristics) {
        Set<BluetoothGattCharacteristic> readSet = getReadSet();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            // Characteristics outside the read set are skipped, even when passed in.
            if (readSet.contains(characteristic)) {
                readCharacteristic(characteristic);
            }
        }
    }

    void startInitialRead() {
        Util.logSensor(this, "Start initial characteristic read");
        readInitialCharacteristics();
    }

    void registerBindings(List<Binding> bindings, Map<UUID, String> characteristicNames) {
        // Adds to the existing bindings and never replaces them; a name given for an already known
        // UUID overwrites the old one.
        for (Binding binding : bindings) {
            this.bindings.add(binding);
        }
        for (Map.Entry<UUID, String> cn : characteristicNames.entrySet()) {
            this.characteristicNames.put(cn.getKey(), cn.getValue());
        }
    }

    // True only for a non-null value of at least minSize bytes. A null characteristic prints the
    // stack trace of a new exception without throwing, then returns false.
    protected boolean checkMinLength(BluetoothGattCharacteristic characteristic, int minSize) {
        if (characteristic != null) {
            byte[] value = characteristic.getValue();
            if (value == null) {
                Log.e("BLEDevice", String.format("%s: null value", describeCharacteristic(characteristic)));
                return false;
            } else if (value.length >= minSize) {
                return true;
            } else {
                Log.e("BLEDevice", String.format("Device %s: Data length error: %d[%d] bytes for %s", getName(), value.length, minSize, describeCharacteristic(characteristic)));
                return false;
            }
        }
        new IllegalArgumentException("checkMinLength called for null characteristic").printStackTrace();
        Log.d("BLEDevice", "checkMinLength called for null characteristic");
        return false;
    }

    boolean checkDescriptor(BluetoothGattDescriptor descriptor) {
        // Bit 1 must match membership in notifyCharacteristics, and bit 2 must match membership in
        // indicateCharacteristics.
        return checkDescriptorFlags(descriptor, 1, this.notifyCharacteristics) && checkDescriptorFlags(descriptor, 2, this.indicateCharacteristics);
    }

    boolean hasServices(List<BluetoothGattService> services, UUID[] uuids) {
        // Every UUID must match a service by string form. An empty uuids array gives true, and
        // only the first missing UUID is logged.
        for (UUID uuid : uuids) {
            boolean found = false;
            for (BluetoothGattService s : services) {
                if (s.getUuid().toString().equals(uuid.toString())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Log.e("BLEDevice", String.format("Missing Service: %s", getCharacteristicName(uuid)));
                return false;
            }
        }
        return true;
    }

    @Override
    public String getName() {
        // This name is the serial number from the service protocol, not the Bluetooth name.
        return this.serviceProtocol.getSerialNumber();
    }

    public final String getDeviceName() {
        return this.device.getName();
    }

    @Override
    public String getAddress() {
        return this.device.getAddress();
    }

    String describeDescriptor(BluetoothGattDescriptor descriptor) {
        UUID descriptorUuid = descriptor.getUuid();
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        UUID characteristicUuid = characteristic.getUuid();
        UUID serviceUuid = characteristic.getService().getUuid();
        String serviceName = getCharacteristicName(descriptorUuid);
        String characteristicName = getCharacteristicName(serviceUuid);
        Binding binding = findBinding(characteristic);
        String bindingName = "unknown";
        if (binding != null) {
            bindingName = binding.getName();
        }

        int instanceID = characteristic.getInstanceId();
        // Output: the service, characteristic and descriptor UUIDs, then the name found for the
        // service UUID, the binding name with the instance id, and the name found for the
        // descriptor UUID.
        return String.format("%s:%s:%s (%s:%s[%d]:%s)", serviceUuid.toString(), characteristicUuid.toString(), descriptorUuid.toString(), characteristicName, bindingName, instanceID, serviceName);
    }

    // Version 0 selects the device information protocol; 1-3 select a sensor protocol
    void setProtocolVersion(int version) {
        // Version 0 replaces only serviceProtocol, and versions 1 to 3 replace only
        // sensorProtocol. Any other value keeps the previous version and protocols, so
        // setProtocolVersion(5) after 2 leaves 2 in place. Each call builds a new protocol object.
        switch (version) {
            case 0:
                this.serviceProtocol = new DeviceInfoProtocol(this);
                break;
            case 1:
                this.sensorProtocol = new SensorProtocolDev9(this);
                break;
            case 2:
            case 3:
                this.sensorProtocol = new SensorProtocolR10(this);
                break;
            default:
                version = this.protocolVersion;
                break;
        }
        this.protocolVersion = version;
    }

    void attachSensorGatt(BluetoothGatt gatt) {
        this.sensorProtocol.bindGatt(gatt);
    }

    boolean isNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return this.sensorProtocol.isNotificationCharacteristic(characteristic);
    }

    int getNotificationType(BluetoothGattCharacteristic characteristic) {
        return this.sensorProtocol.getNotificationType(characteristic);
    }

    @Override
    protected Measurement createSensor(int index) {
        Log.d("BLEDevice", String.format("createSensor(%d)", index));
        return new SensorChannel(index);
    }

    byte[] getRawData(BluetoothGattCharacteristic characteristic) {
        return this.sensorProtocol.getRawData(characteristic);
    }

    int getServiceValue(BluetoothGattCharacteristic characteristic) {
        // Supplies the version that onCharacteristicRead acts on, where -2 and -1 are handled
        // specially.
        return this.serviceProtocol.getProtocolVersion(characteristic);
    }

    @Override
    public Device2.TemperatureUnit getTemperatureUnit() {
        return this.sensorProtocol.getUnit();
    }


    @Override
    public void connect() throws IllegalStateException, DeviceException {
        // Requests are ignored while an existing gatt is connecting or connected. In every other
        // case the retry budget is reset to 2 and the start time to now before connecting.
        if (this.device == null) {
            throw new IllegalStateException("BLEDevice: bad call to requestConnection");
        }
        Util.logSensor(this, "Connection requested");
        boolean doConnect = true;
        if (this.gatt != null) {
            switch (this.gattState) {
                case BluetoothGatt.STATE_CONNECTING:
                case BluetoothGatt.STATE_CONNECTED:
                    doConnect = false;
                    Log.d("BLEDevice", "Connection request received when already connected: ignoring request");
                    break;
                default:
            }
        }
        if (doConnect) {
            this.retryCount = 2;
            this.connectStartTime = System.currentTimeMillis();
            connectGatt();
        }
    }

    @Override
    public void disconnect() throws IllegalStateException {
        // Always reports DISCONNECTED, even when there was no gatt; the gatt is closed directly.
        if (this.gatt == null) {
            Log.e("BLEDevice", "Disconnect requested when not connected");
        } else {
            Util.logSensor(this, "Disconnection requested");
            closeGatt();
        }
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    // These return the live sets, not copies.
    Set<BluetoothGattCharacteristic> getNotifySet() {
        return this.notifyCharacteristics;
    }

    Set<BluetoothGattCharacteristic> getIndicateSet() {
        return this.indicateCharacteristics;
    }

    Set<BluetoothGattCharacteristic> getReadSet() {
        return this.readCharacteristics;
    }

    int getProtocolVersion() {
        return this.protocolVersion;
    }

    public int getBatteryLevel() {
        return this.serviceProtocol.getBatteryLevel();
    }

    GattDescriptorCallback getGattQueue() {
        // Null before the first connect.
        return this.commandQueue;
    }

    @Override
    public int getSensorCount() {
        return this.sensorProtocol.getSensorCount();
    }

    public void refreshSensors() {
        // Queues reads of the read set, then a command that reports refresh completion; this needs
        // the queue created by connectGatt.
        readInitialCharacteristics();
        this.commandQueue.enqueue(new CommandCallback() {
            @Override
            public void onResult(CommandStatus status) {
                Log.d("BLEDevice", String.format("%s: refresh complete", BleDevice.this.getDeviceName()));
            }

            @Override
            public boolean execute() {
                BleDevice.this.notifyRefreshComplete();
                return true;
            }
        });
    }

    @Override
    public String toString() {
        // Battery level comes from the current service protocol.
        return "BLEDevice{mName='" + getDeviceName() + '\'' + ", mAddress='" + getAddress() + '\'' + ", mConnectionState=" + getConnectionState() + ", mBatteryLevel=" + getBatteryLevel() + ", mRSSI=" + getTransportType() + ", mSensorList=" + getSensors().toString() + ", mBluetoothDevice=" + Util.toStringSafe(this.device) + ", mGattCallback=" + Util.toStringSafe(this.gattCallback) + ", mGatt=" + Util.toStringSafe(this.gatt) + '}';
    }
}
