/*
 * Device2 that also reports availability and declares a mutable Limits pair of low and high
 * floats.
 */
package app.ble;

public interface Thermometer extends Device2 {
    boolean isAvailable();

    public class Limits {
        public float high;
        public float low;
    }
}
