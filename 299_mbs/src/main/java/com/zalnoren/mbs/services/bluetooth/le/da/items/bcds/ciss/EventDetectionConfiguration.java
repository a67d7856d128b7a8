/*
 * Holds a fixed event detection setup, all set once through the single eighteen-argument
 * constructor. It has an on/off flag for each of eight sensors, a NotificationInterface choice, a
 * detection-mode flag and one int threshold per sensor. Getters return the stored fields
 * unchanged, and toString lays out all eighteen values one per line. equals and hashCode read the
 * same eighteen fields in the same order, so instances built from equal arguments compare equal
 * and hash alike. The NAME_ constants give each value a string name, and the constructor
 * annotation lists those names in parameter order.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public class EventDetectionConfiguration {

    /**Names**/
    private static final String NAME_ACCELERATION_SENSOR_ENABLED = "accelerationSensorEnabled";
    private static final String NAME_GYROSCOPE_SENSOR_ENABLED = "gyroscopeSensorEnabled";
    private static final String NAME_MAGNETIC_SENSOR_ENABLED = "magneticSensorEnabled";
    private static final String NAME_TEMPERATURE_SENSOR_ENABLED = "temperatureSensorEnabled";
    private static final String NAME_HUMIDITY_SENSOR_ENABLED = "humiditySensorEnabled";
    private static final String NAME_PRESSURE_SENSOR_ENABLED = "pressureSensorEnabled";
    private static final String NAME_LIGHT_SENSOR_ENABLED = "lightSensorEnabled";
    private static final String NAME_ACOUSTIC_SENSOR_ENABLED = "acousticSensorEnabled";
    /**
     * These name the two settings that are not per-sensor, the notification target and the
     * detection-mode flag. In the constructor they sit between the sensor flags and the
     * thresholds.
     */
    private static final String NAME_NOTIFICATION_INTERFACE_MODE = "notificationInterfaceMode";
    private static final String NAME_EVENT_DETECTION_MODE_ENABLED = "eventDetectionModeEnabled";

    /**
     * One threshold name per sensor, in the same sensor order as the flags above. The constructor
     * annotation lists them last, matching the last eight int parameters.
     */
    private static final String NAME_ACCELERATION_THRESHOLD = "accelerationThreshold";
    private static final String NAME_GYROSCOPE_THRESHOLD = "gyroscopeThreshold";
    private static final String NAME_MAGNETOMETER_THRESHOLD = "magnetometerThreshold";
    private static final String NAME_TEMPERATURE_THRESHOLD = "temperatureThreshold";
    private static final String NAME_HUMIDITY_THRESHOLD = "humidityThreshold";
    private static final String NAME_PRESSURE_THRESHOLD = "pressureThreshold";
    private static final String NAME_LIGHT_THRESHOLD = "lightThreshold";
    private static final String NAME_ACOUSTIC_THRESHOLD = "acousticThreshold";

    /**The acceleration sensor state.**/
    private final boolean accelerationSensorEnabled;
    
    /**The gyroscope sensor state.**/
    private final boolean gyroscopeSensorEnabled;
    
    /**The magnetic sensor state.**/
    private final boolean magneticSensorEnabled;
    
    /**The temperature sensor state.**/
    private final boolean temperatureSensorEnabled;
    
    /**The humidity sensor state.**/
    private final boolean humiditySensorEnabled;
    
    /**The pressure sensor state.**/
    private final boolean pressureSensorEnabled;
    
    /**The light sensor state.**/
    private final boolean lightSensorEnabled;
    
    /**The acoustic sensor state.**/
    private final boolean acousticSensorEnabled;
    
    /**The event notification interface.**/
    private final NotificationInterface notificationInterfaceMode; 
    
    /**The event detection mode.**/
    private final boolean eventDetectionModeEnabled;
    
    /**The acceleration threshold.**/
    private final int accelerationThreshold;

    /**The gyroscope threshold.**/
    private final int gyroscopeThreshold;
    
    /**The magnetometer threshold.**/
    private final int magnetometerThreshold;
    
    /**The temperature threshold.**/
    private final int temperatureThreshold;
    
    /**The humidity threshold.**/
    private final int humidityThreshold;
    
    /**The pressure threshold.**/
    private final int pressureThreshold;
    
    /**The light threshold.**/
    private final int lightThreshold;
    
    /**The acoustic threshold.**/
    private final int acousticThreshold;

    /**
     * Where event notifications go; the code gives these constants no meaning beyond their names.
     * equals compares them with ==, so a null mode equals only another null mode.
     */
    public enum NotificationInterface {
        NONE,
        BLE,
        USB, 
        BOTH
    };
 

    
    /**
     * The names here run in the same order as the parameters: ten flag and mode entries, then
     * eight thresholds. Swapping two neighbouring booleans or ints in either list still compiles,
     * but it pairs values with the wrong names, because the compiler cannot tell same-typed
     * neighbours apart.
     */
    @Constructor({
            NAME_ACCELERATION_SENSOR_ENABLED,
            NAME_GYROSCOPE_SENSOR_ENABLED,
            NAME_MAGNETIC_SENSOR_ENABLED,
            NAME_TEMPERATURE_SENSOR_ENABLED,
            NAME_HUMIDITY_SENSOR_ENABLED,
            NAME_PRESSURE_SENSOR_ENABLED,
            NAME_LIGHT_SENSOR_ENABLED,
            NAME_ACOUSTIC_SENSOR_ENABLED,
            NAME_NOTIFICATION_INTERFACE_MODE,
            NAME_EVENT_DETECTION_MODE_ENABLED,
            NAME_ACCELERATION_THRESHOLD,
            NAME_GYROSCOPE_THRESHOLD,
            NAME_MAGNETOMETER_THRESHOLD,
            NAME_TEMPERATURE_THRESHOLD,
            NAME_HUMIDITY_THRESHOLD,
            NAME_PRESSURE_THRESHOLD,
            NAME_LIGHT_THRESHOLD,
            NAME_ACOUSTIC_THRESHOLD
            })
    public EventDetectionConfiguration(
            final boolean accelerationSensorEnabled, final boolean gyroscopeSensorEnabled,
            final boolean magneticSensorEnabled, final boolean temperatureSensorEnabled,
            final boolean humiditySensorEnabled, final boolean pressureSensorEnabled,
            final boolean lightSensorEnabled, final boolean acousticSensorEnabled,
            final NotificationInterface notificationInterfaceMode,
            final boolean eventDetectionModeEnabled, int accelerationThreshold,
            int gyroscopeThreshold, int magnetometerThreshold, int temperatureThreshold,
            int humidityThreshold, int pressureThreshold, int lightThreshold,
            int acousticThreshold) {
        // Every argument is stored as given, with no range or null check.
        this.accelerationSensorEnabled = accelerationSensorEnabled;
        this.gyroscopeSensorEnabled = gyroscopeSensorEnabled;
        this.magneticSensorEnabled = magneticSensorEnabled;
        this.temperatureSensorEnabled = temperatureSensorEnabled;
        this.humiditySensorEnabled = humiditySensorEnabled;
        this.pressureSensorEnabled = pressureSensorEnabled;
        this.lightSensorEnabled = lightSensorEnabled;
        this.acousticSensorEnabled = acousticSensorEnabled;
        // notificationInterfaceMode may be null. toString then prints null, and hashCode uses 0
        // for it.
        this.notificationInterfaceMode = notificationInterfaceMode;
        this.eventDetectionModeEnabled = eventDetectionModeEnabled;
        // Thresholds accept any int, including zero and negatives; the code sets no unit or range
        // for them.
        this.accelerationThreshold = accelerationThreshold;
        this.gyroscopeThreshold = gyroscopeThreshold;
        this.magnetometerThreshold = magnetometerThreshold;
        this.temperatureThreshold = temperatureThreshold;
        this.humidityThreshold = humidityThreshold;
        this.pressureThreshold = pressureThreshold;
        this.lightThreshold = lightThreshold;
        this.acousticThreshold = acousticThreshold;
    }
    
    /**
     * Each sensor getter is tagged with the same NAME_ constant as its matching constructor
     * parameter, which pairs each read with its construction slot.
     */
    @Description("The acceleration sensor state.")
    @Getter(NAME_ACCELERATION_SENSOR_ENABLED)
    public boolean isAccelerationSensorEnabled() {
        return accelerationSensorEnabled;
    }

    @Description("The gyroscope sensor state.")
    @Getter(NAME_GYROSCOPE_SENSOR_ENABLED)
    public boolean isGyroscopeSensorEnabled() {
        return gyroscopeSensorEnabled;
    }
    
    @Description("The magnetic sensor state.")
    @Getter(NAME_MAGNETIC_SENSOR_ENABLED)
    public boolean isMagneticSensorEnabled() {
        return magneticSensorEnabled;
    }
    
    @Description("The temperature sensor state.")
    @Getter(NAME_TEMPERATURE_SENSOR_ENABLED)
    public boolean isTemperatureSensorEnabled() {
        return temperatureSensorEnabled;
    }
    
    @Description("The humidity sensor state.")
    @Getter(NAME_HUMIDITY_SENSOR_ENABLED)
    public boolean isHumiditySensorEnabled() {
        return humiditySensorEnabled;
    }
    
    @Description("The pressure sensor state.")
    @Getter(NAME_PRESSURE_SENSOR_ENABLED)
    public boolean isPressureSensorEnabled() {
        return pressureSensorEnabled;
    }
    
    @Description("The light sensor state.")
    @Getter(NAME_LIGHT_SENSOR_ENABLED)
    public boolean isLightSensorEnabled() {
        return lightSensorEnabled;
    }
    
    @Description("The acoustic sensor state.")
    @Getter(NAME_ACOUSTIC_SENSOR_ENABLED)
    public boolean isAcousticSensorEnabled() {
        return acousticSensorEnabled;
    }
    
    /**
     * Returns the stored mode, which is null if null was passed to the constructor.
     */
    @Description("The event notification interface.")
    public NotificationInterface getNotificationInterfaceMode() {
        return notificationInterfaceMode;
    }
    
    /**
     * The detection-mode flag is tenth in the constructor, after the notification mode, and is not
     * among the eight sensor flags.
     */
    @Description("The event detection mode.")
    @Getter(NAME_EVENT_DETECTION_MODE_ENABLED)
    public boolean isEventDetectionModeEnabled() {
        return eventDetectionModeEnabled;
    }

    /**
     * Gets the acceleration threshold
     * @return The acceleration threshold
     */
    @Description("The acceleration threshold.")
    public int getAccelerationThreshold() {
        // Returned as stored; the constructor does no clamping, so this may be any int.
        return accelerationThreshold;
    }

    /**
     * Gets the gyroscope threshold
     * @return The gyroscope threshold
     */
    @Description("The gyroscope threshold.")
    public int getGyroscopeThreshold() {
        return gyroscopeThreshold;
    }

    /**
     * Gets the magnetometer threshold
     * @return The magnetometer threshold
     */
    @Description("The magnetometer threshold.")
    public int getMagnetometerThreshold() {
        return magnetometerThreshold;
    }

    /**
     * Gets the temperature threshold
     * @return The temperature threshold
     */
    @Description("The temperature threshold.")
    public int getTemperatureThreshold() {
        return temperatureThreshold;
    }

    /**
     * Gets the humidity threshold
     * @return The humidity threshold
     */
    @Description("The humidity threshold.")
    public int getHumidityThreshold() {
        return humidityThreshold;
    }

    /**
     * Gets the pressure threshold
     * @return The pressure threshold
     */
    @Description("The pressure threshold.")
    public int getPressureThreshold() {
        return pressureThreshold;
    }

    /**
     * Gets the light threshold
     * @return The light threshold
     */
    @Description("The light threshold.")
    public int getLightThreshold() {
        return lightThreshold;
    }

    /**
     * Gets the acoustic threshold
     * @return The acoustic threshold
     */
    @Description("The acoustic threshold.")
    public int getAcousticThreshold() {
        return acousticThreshold;
    }

    
    /**
     * Builds multi-line text: a header, then one tab-indented "Name: value" line per field in
     * declaration order, then a final newline. Example: the header [EventDetectionConfiguration]
     * is followed by a new line holding a tab and AccelerationSensorEnabled: true.
     */
    @Override
    public String toString() {
        // The header names the class as a literal, so it stays the same for a subclass instance.
        final StringBuilder sb = new StringBuilder("[EventDetectionConfiguration]");
        sb.append("\n\tAccelerationSensorEnabled: ");
        sb.append(accelerationSensorEnabled);
        sb.append("\n\tGyroscopeSensorEnabled: ");
        sb.append(gyroscopeSensorEnabled);
        sb.append("\n\tMagneticSensorEnabled: ");
        sb.append(magneticSensorEnabled);
        sb.append("\n\tTemperatureSensorEnabled: ");
        sb.append(temperatureSensorEnabled);
        sb.append("\n\tHumiditySensorEnabled: ");
        sb.append(humiditySensorEnabled);
        sb.append("\n\tPressureSensorEnabled: ");
        sb.append(pressureSensorEnabled);
        sb.append("\n\tLightSensorEnabled: ");
        sb.append(lightSensorEnabled);
        sb.append("\n\tAcousticSensorEnabled: ");
        sb.append(acousticSensorEnabled);
        sb.append("\n\tNotificationInterfaceMode: ");
        // StringBuilder.append prints a null mode as the text null instead of throwing.
        sb.append(notificationInterfaceMode);
        sb.append("\n\tEventDetectionModeEnabled: ");
        sb.append(eventDetectionModeEnabled);
        sb.append("\n\tAccelerationThreshold: ");
        sb.append(accelerationThreshold);
        sb.append("\n\tGyroscopeThreshold: ");
        sb.append(gyroscopeThreshold);
        sb.append("\n\tMagnetometerThreshold: ");
        sb.append(magnetometerThreshold);
        sb.append("\n\tTemperatureThreshold: ");
        sb.append(temperatureThreshold);
        sb.append("\n\tHumidityThreshold: ");
        sb.append(humidityThreshold);
        sb.append("\n\tPressureThreshold: ");
        sb.append(pressureThreshold);
        sb.append("\n\tLightThreshold: ");
        sb.append(lightThreshold);
        sb.append("\n\tAcousticThreshold: ");
        sb.append(acousticThreshold);
        // Because of the trailing newline, joining several results needs no extra separator.
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // This is an identity shortcut. The instanceof test below is false for null, so
        // equals(null) reaches the final return false.
        if (this == obj) {
            return true;
        } else if (obj instanceof EventDetectionConfiguration) {
            final EventDetectionConfiguration another = (EventDetectionConfiguration)obj;
            // All eighteen fields compare with ==, which compares values for primitives and
            // constants for the enum, including null against null. The && chain stops at the first
            // field that differs.
            return accelerationSensorEnabled == another.accelerationSensorEnabled
                    && gyroscopeSensorEnabled == another.gyroscopeSensorEnabled
                    && magneticSensorEnabled == another.magneticSensorEnabled
                    && temperatureSensorEnabled == another.temperatureSensorEnabled
                    && humiditySensorEnabled == another.humiditySensorEnabled
                    && pressureSensorEnabled == another.pressureSensorEnabled
                    && lightSensorEnabled == another.lightSensorEnabled
                    && acousticSensorEnabled == another.acousticSensorEnabled
                    && notificationInterfaceMode == another.notificationInterfaceMode
                    && eventDetectionModeEnabled == another.eventDetectionModeEnabled
                    && accelerationThreshold == another.accelerationThreshold
                    && gyroscopeThreshold == another.gyroscopeThreshold
                    && magnetometerThreshold == another.magnetometerThreshold
                    && temperatureThreshold == another.temperatureThreshold
                    && humidityThreshold == another.humidityThreshold
                    && pressureThreshold == another.pressureThreshold
                    && lightThreshold == another.lightThreshold
                    && acousticThreshold == another.acousticThreshold;
        }
        // Reached for null or for any object that is not an EventDetectionConfiguration. A
        // subclass instance passes the instanceof test and is compared field by field.
        return false;
    }

    @Override
    public int hashCode() {
        int hashCodeMultiplier = 31;
        // Folds in each field by multiplying the running value by 31 and adding the field, in
        // constructor order. Booleans add 1 or 0, so this first step gives 32 for a true
        // acceleration flag and 31 for false. The next step gives 992 or 961 before the gyroscope
        // flag is added.
        int hashCode = hashCodeMultiplier + (accelerationSensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (gyroscopeSensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (magneticSensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (temperatureSensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (humiditySensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (pressureSensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (lightSensorEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (acousticSensorEnabled ? 1 : 0);
        // A null mode adds 0. A non-null mode adds the enum's identity-based hash, which can
        // change between JVM runs, so the result should not be stored.
        hashCode = (hashCodeMultiplier * hashCode) + (notificationInterfaceMode != null ? notificationInterfaceMode.hashCode() : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (eventDetectionModeEnabled ? 1 : 0);
        // Thresholds add their raw int value, so negatives lower the sum. Over eighteen
        // multiplications by 31 the int overflows and wraps silently, which Java permits, and the
        // result stays the same within a run.
        hashCode = (hashCodeMultiplier * hashCode) + accelerationThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + gyroscopeThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + magnetometerThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + temperatureThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + humidityThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + pressureThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + lightThreshold;
        hashCode = (hashCodeMultiplier * hashCode) + acousticThreshold;
        // Equal objects give equal results because equals compares exactly these eighteen fields.
        // Adding a field to one method but not the other breaks that match for hash-based
        // collections.
        return hashCode;
    }
}
