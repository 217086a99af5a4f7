/*
 * Immutable record tying a name to a service UUID, a characteristic UUID and a properties bitmask
 * formed from the FLAG_ constants.
 */
package app.ble;

import java.util.UUID;

class Binding {
    /**
     * Only FLAG_READ has an initializer; the other three start at 0 and get their values in the
     * static block below, which runs after FLAG_READ is set.
     */
    static int FLAG_NOTIFY;
    static int FLAG_INDICATE;
    static int FLAG_READ = 1;
    static int FLAG_WRITE;
    private final UUID mCharacteristicUUID;
    private final String mName;
    private final int mProperties;
    private final UUID mServiceUUID;

    static {
        // The derived flags are distinct bits, 2, 4 and 8, so they combine with | into properties,
        // e.g. FLAG_READ | FLAG_INDICATE is 5.
        FLAG_WRITE = FLAG_READ << 1;
        FLAG_INDICATE = FLAG_READ << 2;
        FLAG_NOTIFY = FLAG_READ << 3;
    }

    Binding(String name, UUID serviceUUID, UUID characteristicUUID, int properties) {
        this.mName = name;
        this.mServiceUUID = serviceUUID;
        this.mCharacteristicUUID = characteristicUUID;
        this.mProperties = properties;
    }

    UUID getServiceUuid() {
        return this.mServiceUUID;
    }

    UUID getCharacteristicUuid() {
        return this.mCharacteristicUUID;
    }

    String getName() {
        return this.mName;
    }

    int getProperties() {
        return this.mProperties;
    }

    @Override
    public String toString() {
        // Prints only the two UUIDs, leaving out name and properties; a null UUID makes this throw
        // NullPointerException.
        return "Binding{mServiceUUID=" + this.mServiceUUID.toString() + ", mCharacteristicUUID=" + this.mCharacteristicUUID.toString() + '}';
    }
}
