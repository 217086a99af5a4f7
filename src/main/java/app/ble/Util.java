/*
 * Static helpers for the package: Bluetooth profile state names, null-tolerant toString, byte
 * decoding and comparison, debug logging, and throwing for unimplemented operations.
 */
package app.ble;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.nio.charset.Charset;

class Util {
    static String stateName (int state) {

        switch (state) {

            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "UNKNOWN";
        }
    }

    public static String toStringSafe(Object obj) {
        if (obj == null) {
            return "<null>";
        } else {
            return obj.toString();
        }
    }

    static String decodeBytes (byte[] value, int offset, int count, Charset charset) {
        // Null input, a negative offset or a non-positive count give an empty string; an offset
        // plus count past the array's end still throws from System.arraycopy.
        if (value == null || offset < 0 || count <= 0)
            return "";

        byte[] dest = new byte[count];
        System.arraycopy(value, offset, dest, 0, count);
        return new String(dest, charset);
    }

    static void logSensor(Device2 device, String message) {

        log("TIMING", device.getAddress(), message);
    }

    static void unimplemented(String item) {

        // Always throws, so callers such as DeviceBase.connect never return normally.
        throw new IllegalStateException(String.format("%s: unimplemented", item));
    }

    // Inner methods -----------------------------------------------------------------------------

    private static void log(String category, String address, String message) {

        Log.d(category, address + ":" + message);
    }

    static boolean regionMatches(byte[] first, int firstPos, byte[] second, int secondPos, int count) {

        int matchCount = 0;

        // Stops at the first mismatch or at the end of either array. With first "abcd" from
        // position 1 and second "bc" from position 0, count 2 matches, count 3 runs off the end of
        // second and fails, and count 0 is always true.
        while (matchCount < count && firstPos < first.length && secondPos < second.length && first[firstPos] == second[secondPos]) {

            ++matchCount;
            ++firstPos;
            ++secondPos;
        }

        return matchCount == count;
    }
}
