/*
 * Interface for one indexed reading taken from a Device2, plus enums for device status, input type
 * and limit/trim unit, each of which shows its label through toString.
 */
package app.ble;

public interface Measurement {

    public class Range {
        public float max;
        public float min;

        Range(float min, float max) {
            this.min = min;
            this.max = max;
        }
    }

    Device2 getDevice();

    int getIndex();

    float getValue();

    public enum DeviceStatus {
        DISCONNECTED("disconnected"),
        CONNECTING("connecting"),
        OK("ok"),
        LOW_BATTERY("low battery"),
        FAULT("fault"),
        DISABLED("disabled");
        
        private String label;

        DeviceStatus(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum InputType {
        /**
         * Fallback bounds of -273 to 500; the thermocouple and simulated types use -200 to 1372,
         * and the fixed type -50 to 300.
         */
        INPUT_TYPE_UNKNOWN("(Unknown type)", -273.0f, 500.0f),
        INPUT_TYPE_K_THERMOCOUPLE("Detachable type-K Thermocouple", -200.0f, 1372.0f),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED("Fixed type-K Thermocouple", -50.0f, 300.0f),
        INPUT_TYPE_SIMULATED("Simulated", -200.0f, 1372.0f);
        
        private String label;
        /**
         * Each constant builds one Range when the enum is initialized and getRange hands out that
         * same object; since Range's fields are public and mutable, a change made through getRange
         * is seen by every later caller for that constant.
         */
        private Range range;

        InputType(String label, float min, float max) {
            this.label = label;
            this.range = new Range(min, max);
        }

        public Range getRange() {
            return this.range;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum LimitTrimUnit {
        LIMIT_TRIM_UNIT_UNKNOWN("(Unknown unit)"),
        LIMIT_TRIM_UNIT_DEG_CELSIUS("°C"),
        LIMIT_TRIM_UNIT_DEG_FARENHEIT("°F"),
        LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY("% relative humidity"),
        LIMIT_TRIM_UNIT_PH("(pH)");
        
        private String label;

        LimitTrimUnit(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
