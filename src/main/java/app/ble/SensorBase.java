package app.ble;

/**
 * Sensors are equal when they have the same class, equal devices and the same getIndex().
 */
abstract class SensorBase implements Measurement {


    @Override
    public boolean equals (Object o) {

        boolean result = this == o;

        if (!result && o != null && o.getClass() == this.getClass()) {

            Measurement other = (Measurement) o;
            result = this.getDevice().equals(other.getDevice()) && this.getIndex() == other.getIndex();
        }

        return result;
    }
}
