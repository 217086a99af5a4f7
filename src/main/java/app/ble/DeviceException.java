/*
 * Checked exception with no fields or constructors of its own, declared by Device2.connect.
 */
package app.ble;

public class DeviceException extends Exception {
}
