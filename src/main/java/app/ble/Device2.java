/*
 * Interface for a connectable device that exposes identity, a connection state, a temperature unit
 * and per-sensor readings as Measurement objects, together with the two enums those methods
 * return.
 */
package app.ble;

public interface Device2 {

    public static class EmptyHolder {
    }

    float applyOffset(float temp);

    void connect() throws IllegalStateException, DeviceException;

    void disconnect() throws IllegalStateException;

    String getAddress();

    ConnectionState getConnectionState();

    String getIdentifier();

    String getName();

    Measurement getReading(int sensorIndex);

    int getTransportType();

    TemperatureUnit getTemperatureUnit();

    boolean isReady();

    /**
     * Each unit carries a display name and a symbol, such as "°C" for CELSIUS.
     */
    public enum TemperatureUnit {
        FAHRENHEIT("Fahrenheit", "°F"),
        CELSIUS("Celsius", "°C");
        
        private final String name;
        private final String symbol;

        TemperatureUnit(String name, String symbol) {
            this.name = name;
            this.symbol = symbol;
        }
    }

    public enum ConnectionState {
        UNKNOWN("Unknown"),
        UNAVAILABLE("Unavailable"),
        AVAILABLE("Available"),
        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        UNSUPPORTED("Unsupported");
        
        private String label;

        ConnectionState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
