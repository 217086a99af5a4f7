/*
 * Stand-in for thermo.sdk.device.core.ble.AdvertisingData, which no registry serves. It parses the
 * BLE advertising data of a scan record: length-type-value AD structures, of which it keeps the
 * manufacturer specific data (type 0xFF), keyed by the little-endian company id in its first two
 * bytes. Only the members app.ble calls.
 */
package thermo.sdk.device.core.ble;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdvertisingData {

    private final Map<Integer, byte[]> manufacturerSpecificData = new LinkedHashMap<>();

    private AdvertisingData() {
    }

    /**
     * Reads AD structures until a zero length, the end of the bytes or a structure that runs past
     * the end.
     */
    public static AdvertisingData parseFromBytes(byte[] scanRecord) {
        AdvertisingData data = new AdvertisingData();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            if (type == 0xFF && length >= 3) {
                int companyId = (scanRecord[pos + 2] & 0xFF) | ((scanRecord[pos + 3] & 0xFF) << 8);
                data.manufacturerSpecificData.put(companyId, Arrays.copyOfRange(scanRecord, pos + 4, pos + 1 + length));
            }
            pos += 1 + length;
        }
        return data;
    }

    /**
     * The bytes after the company id, or null when the record has none for that company.
     */
    public byte[] getManufacturerSpecificData(int companyId) {
        return this.manufacturerSpecificData.get(companyId);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("AdvertisingData{manufacturerSpecificData={");
        String separator = "";
        for (Map.Entry<Integer, byte[]> entry : this.manufacturerSpecificData.entrySet()) {
            text.append(separator).append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
            separator = ", ";
        }
        return text.append("}}").toString();
    }
}
