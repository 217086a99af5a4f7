/*
 * Holds one zero-length byte array that both sensor protocols return from getRawData.
 */
package app.ble;

class EmptyBytes {
    final static byte[] EMPTY = new byte[0];
}
