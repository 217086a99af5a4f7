/*
 * Stand-in for thermo.sdk.device.core.ble.AdvertisingData, which no registry serves. It parses the
 * BLE advertising data of a scan record by handing it to Android's own parser
 * (android.bluetooth.le.ScanRecord). Only the members app.ble calls.
 */
package thermo.sdk.device.core.ble;

import android.bluetooth.le.ScanRecord;

public class AdvertisingData {

    private final ScanRecord record;

    private AdvertisingData(ScanRecord record) {
        this.record = record;
    }

    public static AdvertisingData parseFromBytes(byte[] scanRecord) {
        return new AdvertisingData(ScanRecord.parseFromBytes(scanRecord));
    }

    /**
     * The bytes after the company id, or null when the record has none for that company.
     */
    public byte[] getManufacturerSpecificData(int companyId) {
        return this.record.getManufacturerSpecificData(companyId);
    }

    @Override
    public String toString() {
        return this.record.toString();
    }
}
