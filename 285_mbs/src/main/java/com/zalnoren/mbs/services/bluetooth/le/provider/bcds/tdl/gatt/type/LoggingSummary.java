package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

/**
 * Represents Logging Summary Characteristic. This characteristic indicates the summary of the violation counters
 * of the logging session.
 */
public final class LoggingSummary {
    /** Minimal pressure value */
    float pressureMin;
    /** Maximal pressure value */
    float pressureMax;
    /** Minimal temperature value */
    float temperatureMin;
    /** Maximal temperature value */
    float temperatureMax;
    /** Minimal humidity value */
    int humidityMin;
    /** Maximal humidity value */
    int humidityMax;

    /** Periodic violation counter */
    int periodicViolationCounter;
    /** Shock violation counter */
    int shockViolationCounter;
    /** Shock energy violation */
    float shockEnergy;
    /** Shock acceleration violation */
    float shockAcceleration;
    /** Tilt violation counter */
    int tiltViolationCounter;
    /** Maximal tilt violation */
    int tiltMax;

    /** Flag indicating a pressure violation has occurred */
    boolean pressureViolation;
    /** Flag indicating a temperature violation has occurred */
    boolean temperatureViolation;
    /** Flag indicating a humidity violation has occurred */
    boolean humidityViolation;
    /** Flag indicating a shock violation has occurred */
    boolean shockViolation;
    /** Flag indicating a tilt violation has occurred */
    boolean tiltViolation;
    /** Flag indicating a illuminance violation has occurred */
    boolean illuminanceViolation;

    /** Indicates environmental sensor test status */
    boolean environmentalSensorFailed;
    /** Indicates accelerometer sensor test status */
    boolean accelerometerSensorFailed;
    /** Indicates external flash test status */
    boolean externalFlashFailed;
    /** Indicates temperature sensor test status */
    boolean temperatureSensorFailed;

    /** Illuminance value */
    byte illuminanceValue;

    /**
     * Creates a new object with given data bits.
     * @param data the bit data of the object, cannot be {@code null}
     */
    public LoggingSummary(byte[] data) {
        // Only the parsed fields are kept, not the array, so this type has no getBytesData and no
        // builder and cannot be written back.
        ResolutionUtils.initLoggingSummary(data, this);
    }

    /**
     * Returns the minimal pressure value.
     * @return the minimal pressure value
     */
    public float getPressureMin() {
        // Pressure and temperature are floats while humidity is an int, matching the field types
        // ResolutionUtils fills.
        return pressureMin;
    }

    /**
     * Returns the maximal pressure value.
     * @return the maximal pressure value
     */
    public float getPressureMax() {
        return pressureMax;
    }

    /**
     * Returns the minimal temperature value.
     * @return the minimal temperature value
     */
    public float getTemperatureMin() {
        return temperatureMin;
    }

    /**
     * Returns the maximal temperature value.
     * @return the maximal temperature value
     */
    public float getTemperatureMax() {
        return temperatureMax;
    }

    /**
     * Returns the minimal humidity value.
     * @return the minimal humidity value
     */
    public int getHumidityMin() {
        return humidityMin;
    }

    /**
     * Returns the maximal humidity value.
     * @return the maximal humidity value
     */
    public int getHumidityMax() {
        return humidityMax;
    }

    /**
     * Returns the periodic violation counter.
     * @return the periodic violation counter
     */
    public int getPeriodicViolationCounter() {
        return periodicViolationCounter;
    }

    /**
     * Returns the shock violation counter.
     * @return the shock violation counter
     */
    public int getShockViolationCounter() {
        return shockViolationCounter;
    }

    /**
     * Returns the maximal shock energy value.
     * @return the maximal shock energy value
     */
    public float getShockEnergy() {
        return shockEnergy;
    }

    /**
     * Returns the maximal shock acceleration value.
     * @return the maximal shock acceleration value
     */
    public float getShockAcceleration() {
        return shockAcceleration;
    }

    /**
     * Returns the tilt violation counter.
     * @return the tilt violation counter
     */
    public int getTiltViolationCounter() {
        return tiltViolationCounter;
    }

    /**
     * Returns the maximal tilt value.
     * @return the maximal tilt value
     */
    public int getTiltMax() {
        return tiltMax;
    }

    /**
     * Returns whether a pressure violation has occurred.
     * @return a pressure violation has occurred
     */
    public boolean hasPressureViolation() {
        // Each violation flag is separate from its counter or extreme values; read the flag to
        // learn whether a limit was crossed.
        return pressureViolation;
    }

    /**
     * Returns whether a temperature violation has occurred.
     * @return a temperature violation has occurred
     */
    public boolean hasTemperatureViolation() {
        return temperatureViolation;
    }

    /**
     * Returns whether a humidity violation has occurred.
     * @return a humidity violation has occurred
     */
    public boolean hasHumidityViolation() {
        return humidityViolation;
    }

    /**
     * Returns whether a shock violation has occurred.
     * @return a shock violation has occurred
     */
    public boolean hasShockViolation() {
        return shockViolation;
    }

    /**
     * Returns whether a tilt violation has occurred.
     * @return a tilt violation has occurred
     */
    public boolean hasTiltViolation() {
        return tiltViolation;
    }

    /**
     * Returns whether a illuminance violation has occurred.
     * @return a illuminance violation has occurred
     */
    public boolean hasIlluminanceViolation() {
        return illuminanceViolation;
    }

    /**
     * Returns environmental sensor test status.
     * @return environmental sensor test status
     */
    public boolean isEnvironmentalSensorFailed() {
        // These report failure, so true means the sensor test failed; toString negates them to
        // print "passed".
        return environmentalSensorFailed;
    }

    /**
     * Returns accelerometer sensor test status.
     * @return accelerometer sensor test status
     */
    public boolean isAccelerometerSensorFailed() {
        return accelerometerSensorFailed;
    }

    /**
     * Returns external flash test status.
     * @return external flash test status
     */
    public boolean isExternalFlashFailed() {
        return externalFlashFailed;
    }

    /**
     * Returns temperature sensor test status.
     * @return temperature sensor test status
     */
    public boolean isTemperatureSensorFailed() {
        return temperatureSensorFailed;
    }

    /**
     * Returns illuminance value.
     * @return the illuminance value
     */
    public int getIlluminanceValue() {
        // The stored byte is widened with sign extension, so raw values 0x80 to 0xFF come back
        // negative, for example 0xC8 gives -56.
        return illuminanceValue;
    }

    @Override
    public String toString() {
        final String separator = " \n\t";
        // 600 is only an initial capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(600);
        sb.append('[').append("Logging Summary Characteristic").append(']');
        // All fields are primitives, so every line is always printed, unlike the optional fields
        // in the threshold types.
        sb.append(separator).append("Pressure violation detected: ").append(hasPressureViolation());
        sb.append(separator).append("Temperature violation detected: ").append(hasTemperatureViolation());
        sb.append(separator).append("Humidity violation detected: ").append(hasHumidityViolation());
        sb.append(separator).append("Shock violation detected: ").append(hasShockViolation());
        sb.append(separator).append("Tilt violation detected: ").append(hasTiltViolation());
        sb.append(separator).append("Light violation detected: ").append(hasIlluminanceViolation());

        sb.append(separator).append("Minimal pressure: ").append(getPressureMin()).append("hPa");
        sb.append(separator).append("Maximal pressure: ").append(getPressureMax()).append("hPa");
        sb.append(separator).append("Minimal temperature: ").append(getTemperatureMin()).append("\u00B0C");
        sb.append(separator).append("Maximal temperature: ").append(getTemperatureMax()).append("\u00B0C");
        sb.append(separator).append("Minimal humidity: ").append(getHumidityMin()).append("% rH");
        sb.append(separator).append("Maximal humidity: ").append(getHumidityMax()).append("% rH");

        sb.append(separator).append("Number of periodic violations: ").append(getPeriodicViolationCounter());
        sb.append(separator).append("Number of shock violations: ").append(getShockViolationCounter());
        sb.append(separator).append("Shock energy: ").append(getShockEnergy()).append('G');
        sb.append(separator).append("Shock acceleration: ").append(getShockAcceleration()).append('G');
        sb.append(separator).append("Number of tilt violations: ").append(getTiltViolationCounter());
        sb.append(separator).append("Maximal tilt: ").append(getTiltMax()).append('\u00B0');

        // Negated so the text reads as a pass status, while the getters report failure.
        sb.append(separator).append("Environmental sensor test passed: ").append(! isEnvironmentalSensorFailed());
        sb.append(separator).append("Accelerometer sensor test passed: ").append(! isAccelerometerSensorFailed());
        sb.append(separator).append("External flash test passed: ").append(! isExternalFlashFailed());
        sb.append(separator).append("Temperature sensor test passed: ").append(! isTemperatureSensorFailed());

        sb.append(separator).append("Illuminance value: ").append(getIlluminanceValue()).append('?');
        return sb.toString();
    }
}
