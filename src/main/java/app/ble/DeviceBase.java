/*
 * Shared device behaviour: keeps a sensor list sized by the subclass's getSensorCount, a
 * connection state and an RSSI value, and turns each change into a local broadcast. Subclasses
 * supply createSensor and getSensorCount, call syncSensors to grow or trim the list, and call the
 * protected notify methods. Every notify method ends in sendIntent, which stamps the send time
 * before handing the intent to LocalBroadcastManager. DeviceEventReceiver looks the device up
 * again by the address extra, so getIdentifier must return the same key that DeviceManager2 stores
 * the device under.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for devices: holds the sensor list and connection state, and sends every event as a local
 * broadcast carrying getIdentifier() under the address extra plus a send-time timestamp.
 */
abstract class DeviceBase implements Device2 {

    private final Context context;
    /**
     * Starts as UNKNOWN; only setConnectionState changes it, and only a real change is broadcast.
     */
    private Device2.ConnectionState connectionState = Device2.ConnectionState.UNKNOWN;

    private List<Measurement> sensors = new ArrayList<>();
    /**
     * Integer.MIN_VALUE means no reading yet; the receiver uses the same value when an RSSI
     * broadcast lacks its extra.
     */
    private int rssi = Integer.MIN_VALUE;

    private boolean refreshing = false;
    private int transportType = 0;

    private String address;

    protected DeviceBase(Context context, String address, int transportType) {
        this.context = context;
        this.transportType = transportType;
        this.address = address;
    }

    public int getRssi() { return this.rssi; }

    public final List<Measurement> getSensors() {
        return sensors;
    }

    @Override
    public float applyOffset(float temp) {

        // -9999.0f is the no-reading value (SimulatedSensor.getValue returns it for a disabled
        // sensor) and passes through unconverted. Otherwise FAHRENHEIT converts from Celsius, so
        // 25 becomes 32 + 45 = 77; any other unit returns the input.
        if (temp != -9999.0f) {
            switch (getTemperatureUnit()) {
                case FAHRENHEIT:
                    temp = 32.0f + temp * 1.8f;
                    break;
                default:
                    break;
            }
        }
        return temp;
    }

    /**
     * Returns the transportType given to the constructor, not the value stored by setRssi; that
     * value is read through getRssi. equals compares this value.
     */
    @Override
    public int getTransportType() {
        return transportType;
    }

    @Override
    public final Measurement getReading(int sensorIndex) {
        // Out-of-range indexes, including any index on an empty list, give null rather than
        // throwing.
        if (sensorIndex < 0 || sensorIndex >= sensors.size()) {
            return null;
        }
        return sensors.get(sensorIndex);
    }


    /**
     * The receiver hands the id and payload to onDeviceNotificationReceived, with the id
     * defaulting to 0 if absent.
     */
    protected void notifyNotification(int notificationId, byte[] data) {

        Intent i = new Intent("uk.co.etiltd.thermalib.dnot")
                .putExtra("uk.co.etiltd.thermalib.daddr", getIdentifier())
                .putExtra("uk.co.etiltd.thermalib.dnotid", notificationId)
                .putExtra("uk.co.etiltd.thermalib.dnotpyld", data);
        sendIntent(i);
    }


    abstract protected Measurement createSensor(int index);


    abstract public int getSensorCount();

    void setConnectionState(Device2.ConnectionState state) {
        Device2.ConnectionState old = this.connectionState;
        this.connectionState = state;

        // Setting the same state again sends nothing. The intent holds only the address, so the
        // receiver reads getConnectionState when it handles it and reports the state current then,
        // not necessarily the one set here.
        if (old != this.connectionState) {
            broadcast("uk.co.etiltd.thermalib.dcnxchng");
        }
    }

    @Override
    public String getIdentifier() {
        return address;
    }

    protected final void addSensor(Measurement sensor) {
        this.sensors.add(sensor);
        Log.d("DeviceBaseImpl", String.format("Sensor object added to device '%s': count now %d", getAddress(), sensors.size()));
    }

    protected void reportUnsupported(String reason) {

        // The state change goes out first, so listeners see UNSUPPORTED before the message
        // carrying the reason.
        setConnectionState(Device2.ConnectionState.UNSUPPORTED);
        broadcastWithExtra("uk.co.etiltd.thermalib.dmsg", "uk.co.etiltd.thermalib.dmsgcontent", reason);
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public Device2.ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isReady() {
        return connectionState == Device2.ConnectionState.CONNECTED;
    }

    @Override
    public void connect() throws IllegalStateException, DeviceException {
         // Always throws IllegalStateException through Util.unimplemented; subclasses that can
         // connect override this and disconnect.
         Util.unimplemented("DeviceBaseImpl:requestConnection");
    }

    @Override
    public void disconnect() throws IllegalStateException {
        Util.unimplemented("DeviceBaseImpl:requestDisconnection");
    }

    public void setRefreshing(boolean value) {
        // Turning refreshing on works only while CONNECTED, and then announces ready; in any other
        // state the call does nothing. Turning it off always clears the flag and sends nothing.
        if (value) {
            if (connectionState == Device2.ConnectionState.CONNECTED) {
                refreshing = true;
                notifyReady();
            }
        } else {
            refreshing = false;
        }
    }

    protected void notifyUpdate() {
        broadcast("uk.co.etiltd.thermalib.dupd");
    }

    protected void notifyRefreshComplete() {
        broadcast("uk.co.etiltd.thermalib.drfrcmplt");
    }

    protected void notifyReady() {
        broadcast("uk.co.etiltd.thermalib.drdy");
    }

    protected void notifyBattery(int batteryLevel) {

        Intent i = new Intent("uk.co.etiltd.thermalib.dbat")
                .putExtra("uk.co.etiltd.thermalib.daddr", getIdentifier())
                .putExtra("uk.co.etiltd.thermalib.dbatlev", batteryLevel);
        sendIntent(i);
    }

    protected void notifyUnexpectedDisconnect() {

        broadcast("uk.co.etiltd.thermalib.unxdscn");
    }

    protected void notifyRssi(int rssi) {

        Intent i = new Intent("uk.co.etiltd.thermalib.drssi")
                .putExtra("uk.co.etiltd.thermalib.daddr", getIdentifier())
                .putExtra("uk.co.etiltd.thermalib.drssival", rssi);
        sendIntent(i);
    }

    /**
     * Equal only for the same runtime class, the same getTransportType() and equal getIdentifier();
     * a null model name throws here and in hashCode.
     */
    @Override
    public boolean equals (Object o) {

        // The same-class check keeps a device from equalling one of another subclass that has the
        // same identifier.
        boolean result = this == o;

        if (!result && o != null && o.getClass() == this.getClass()) {

            Device2 other = (Device2) o;
            result = this.getTransportType() == other.getTransportType() && this.getIdentifier().equals(other.getIdentifier());
        }

        return result;
    }

    /**
     * Hashes the identifier only, which stays consistent with equals because equal devices share
     * it.
     */
    @Override
    public int hashCode() { return getIdentifier().hashCode(); }

    private void broadcast(String action) {

        Intent i = new Intent(action)
                .putExtra("uk.co.etiltd.thermalib.daddr", getIdentifier());
        sendIntent(i);
    }

    private void broadcastWithExtra(String action, String extra, String extraValue) {

        Intent i = new Intent(action)
                .putExtra("uk.co.etiltd.thermalib.daddr", getIdentifier())
                .putExtra(extra, extraValue);
        sendIntent(i);
    }

    private void sendIntent(Intent intent) {

        // The timestamp is the send time in milliseconds; the receiver falls back to its own clock
        // when an intent lacks it.
        intent.putExtra("uk.co.etiltd.thermalib.tmstmp", System.currentTimeMillis());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected Context getContext() {
        return this.context;
    }

    protected final void syncSensors() {

        // getSensors returns the field itself, so the removals below change the device's own list.
        List<Measurement> sensors = getSensors();
        int requiredSensorCount = getSensorCount();

        // Creates sensors only for missing indexes and keeps existing objects: with 2 sensors and
        // a count of 4, indexes 2 and 3 are created.
        for (int pos = 0; pos < requiredSensorCount; ++pos) {

            if (pos >= sensors.size()) {

                Log.d("DeviceBaseImpl", String.format("Add sensor: %d", pos));
                addSensor(createSensor(pos));
            }
        }

        // Trims from the end: with 5 sensors and a count of 3, index 4 and then index 3 are
        // removed.
        for (int pos = sensors.size(); pos > requiredSensorCount; --pos) {
            sensors.remove(pos - 1);
        }
    }
}
