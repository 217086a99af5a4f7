/*
 * Single-method interface that receives a BluetoothGattDescriptor through writeDescriptor.
 */
package app.ble;

import android.bluetooth.BluetoothGattDescriptor;

interface GattDescriptorCallback {
    void writeDescriptor(BluetoothGattDescriptor descriptor);
}
