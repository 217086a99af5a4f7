/*
 * Simulated thermometer whose sensors produce drifting random temperatures. connect sizes the
 * sensor list, marks the device CONNECTED, updates every sensor once, and starts the refresh timer
 * and the update task on the device's Handler. Each refresh updates all sensors and re-arms the
 * timer while intervalSeconds is non-zero. disconnect cancels both tasks and reports DISCONNECTED.
 * The static instance list is what SimulationAdapter reports during a scan.
 */
package app.ble;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

class SimulatedDevice extends DeviceBase implements Thermometer {
    private static int counter = 0;
    /**
     * SimulationAdapter reads this on every scan; getInstances returns the list itself.
     */
    private static List<SimulatedDevice> instances = new ArrayList<>();

    private int sensorCount;
    private Runnable refreshTask;
    private int intervalSeconds;
    private Handler handler;
    private Runnable updateTask;
    private Limits[] profiles;

    private String name;

    private Device2.TemperatureUnit temperatureUnit;
    private int rssi;
    private String address;

    protected SimulatedDevice() {
        // Overrides of getIdentifier, getTransportType, getRssi and setRssi take the place of the
        // base class's address and rssi fields.
        super(null, null, 0);
    }

    static List<SimulatedDevice> getInstances() {
        return SimulatedDevice.instances;
    }

    private void updateSensors() {

        // Each sensor update sends its own update broadcast, so a device with 3 sensors sends 3
        // per refresh.
        for (Measurement measurement : getSensors()) {
            SimulatedSensor sensor = (SimulatedSensor) measurement;

            sensor.updateTemperature();
        }
        if (intervalSeconds != 0) {
            restartTimer();
        }
    }

    class SimulatedSensor extends SensorBase {

        private String label = "";
        private float lastValue = 0;
        private Device2.EmptyHolder settings = new Device2.EmptyHolder();
        private int index;
        private float temperature = 20f;
        private Limits profile;
        private float minTemperature = -9999.0f;
        private float maxTemperature = -9999.0f;
        private boolean enabled = true;
        private LimitTrimUnit limitTrimUnit = Measurement.LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
        private DeviceStatus connectionState = DeviceStatus.DISCONNECTED;

        private boolean started = false;

        SimulatedSensor (int index) {

            this.index = index;
            loadProfile();
        }

        @Override
        public Device2 getDevice() {

            return SimulatedDevice.this;
        }

        void updateTemperature() {

            // random jitter in the range [-high, high)
            float add = profile.high;
            // With high 0.5 and Math.random() returning 0.25, add is 0.25 * 1.0 - 0.5 = -0.25.
            add = (float)(Math.random() * 2 * add) - add;

            // reverse the drift direction at the range limits
            if (temperature >= 1400f || temperature <= -220) {

                // Negates low on the Limits object taken from profiles, so the new drift direction
                // persists in later updates and in that array.
                profile.low = -profile.low;
            }
            // Temperature 20, low 0.1 and add -0.25 give 19.85.
            setTemperature(temperature + profile.low + add);
        }

        private void loadProfile() {

            // Needs profiles to hold an entry for this index when the sensor is constructed.
            this.profile = profiles[index];
        }

        void setTemperature(float temperature) {

            this.temperature = temperature;
            notifyUpdate();
        }

        @Override
        public float getValue() {
            // A disabled sensor reads as -9999.0f, the value DeviceBase.applyOffset leaves
            // unconverted.
            return this.isEnabled() ? this.temperature : -9999.0f;
        }

        @Override
        public int getIndex() {
            return index;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

    }

    @Override
    public int getRssi() { return this.rssi; }

    @Override
    protected Measurement createSensor(int index) {
        return new SimulatedSensor(index);
    }

    @Override
    public int getTransportType() {
        return 128;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAddress() {
        return this.name + " Simulated";
    }

    @Override
    public String getIdentifier() { return this.address; }

    @Override
    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public Device2.TemperatureUnit getTemperatureUnit() {
        return this.temperatureUnit;
    }

    @Override
    public int getSensorCount() { return this.sensorCount; }

    @Override
    public boolean isAvailable() {
        // Any state other than UNAVAILABLE, including UNKNOWN before the first scan, counts as
        // available.
        return getConnectionState() != Device2.ConnectionState.UNAVAILABLE;
    }

    private void restartTimer() {
        // Cancelling first keeps at most one refresh pending.
        cancelTimer();

        if (intervalSeconds != 0) {
            handler.postDelayed(refreshTask, intervalSeconds * 1000);
        }
    }

    private void cancelTimer() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void connect() throws IllegalStateException, DeviceException {

        // Sensors must exist before the CONNECTED broadcast so that listeners reacting to it see
        // the full list.
        syncSensors();

        setConnectionState(Device2.ConnectionState.CONNECTED);

        updateSensors();
        restartTimer();
        startUpdates();
        // Runs after CONNECTED is set because setRefreshing ignores true in any other state; here
        // it sends the ready broadcast.
        setRefreshing(true);
    }

    @Override
    public void disconnect() throws IllegalStateException {

        // Tasks are cancelled before the state change so that no queued update is delivered after
        // DISCONNECTED.
        cancelTimer();
        stopUpdates();
        setRefreshing(false);
        setConnectionState(Device2.ConnectionState.DISCONNECTED);
    }


    private void startUpdates() {

        handler.post(updateTask);
    }

    private void stopUpdates() {

        handler.removeCallbacks(updateTask);
    }
}
