/*
 * Turns GATT characteristic reads and descriptor writes into queued commands. Each public request
 * wraps its target in a small command object and passes it to the inherited enqueue. The command's
 * execute later issues the actual BluetoothGatt call, and its onResult logs the outcome. The gatt
 * and the device are fixed at construction, and the device is used only to build readable
 * descriptions for the log lines.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import app.ble.command.CommandQueue;

/**
 * A queue for GATT characteristic reads and descriptor writes.
 */
class BleCommandQueue extends CommandQueue implements GattDescriptorCallback {
    private final BluetoothGatt gatt;
    private final BleDevice device;

    /**
     * Its execute result is the boolean from BluetoothGatt.writeDescriptor, which reports whether
     * the write could be started, not whether it completed.
     */
    private class WriteDescriptorCommand extends Command {
        private final BluetoothGattDescriptor descriptor;

        WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public void onResult(CommandStatus status) {
            logDescriptorResult("write", this.descriptor, status);
        }

        @Override
        public boolean execute() {
            return BleCommandQueue.this.gatt.writeDescriptor(this.descriptor);
        }
    }

    /**
     * Same shape as the descriptor command, but it issues readCharacteristic; the value read
     * arrives later through BleDevice's GATT callback, not here.
     */
    private class ReadCharacteristicCommand extends Command {
        private final BluetoothGattCharacteristic characteristic;

        ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public void onResult(CommandStatus status) {
            BleCommandQueue.this.logCharacteristicResult("read", this.characteristic, status);
        }

        @Override
        public boolean execute() {
            return BleCommandQueue.this.gatt.readCharacteristic(this.characteristic);
        }
    }

    BleCommandQueue(BluetoothGatt gatt, BleDevice device) {
        this.gatt = gatt;
        this.device = device;
    }

    private void logCharacteristicResult(String operation, BluetoothGattCharacteristic target, CommandStatus status) {
        logResult("characteristic " + operation, describeCharacteristic(target), status);
    }

    private void logDescriptorResult(String operation, BluetoothGattDescriptor target, CommandStatus status) {
        logResult("descriptor " + operation, describeDescriptor(target), status);
    }

    /**
     * Maps the four known statuses to a label and a log level. For example, FAILED on a
     * characteristic read logs "characteristic read:REJECTED:" followed by the description, at
     * error level. Any other status keeps "NONE STATUS" and logs at debug level.
     */
    private void logResult(String operation, String target, CommandStatus status) {
        boolean error = false;
        String txtStatus = "NONE STATUS";
        switch (status) {
            case SUCCEEDED:
                txtStatus = "ACCEPTED";
                break;
            case FAILED:
                txtStatus = "REJECTED";
                error = true;
                break;
            case QUEUE_ACCEPTED:
                txtStatus = "QUEUED";
                break;
            case QUEUE_REJECTED:
                txtStatus = "Q REJECTED";
                error = true;
                break;
        }
        String message = String.format("%s:%s:%s", operation, txtStatus, target);
        if (error) {
            Log.e("BLECommandQueue", message);
        } else {
            Log.d("BLECommandQueue", message);
        }
    }

    private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return this.device.describeCharacteristic(characteristic);
    }

    private String describeDescriptor(BluetoothGattDescriptor descriptor) {
        return this.device.describeDescriptor(descriptor);
    }

    /**
     * Only enqueues; the read itself happens when the queue executes the command.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        enqueue(new ReadCharacteristicCommand(characteristic));
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        enqueue(new WriteDescriptorCommand(descriptor));
    }
}
