/*
 * Holds a fixed set of choices for sending and logging sensor data: five on/off flags and a
 * Frequency value, all set once by the single constructor. Each getter returns its field
 * unchanged. equals and hashCode read the same six fields, so two instances built from the same
 * arguments compare equal and hash alike. The NAME_ constants give each value a string name that
 * the annotations on the constructor and on the getters repeat, which keeps the two lists in step.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public class DataControl {

    /**Names**/
    private static final String NAME_SEND_DATA_VIA_BLE_ENABLED = "sendDataViaBleEnabled";
    private static final String NAME_LOG_ACCELERATION_DATA_ENABLED = "logAccelerationDataEnabled";
    private static final String NAME_LOG_GYRO_DATA_ENABLED = "logGyroDataEnabled";
    private static final String NAME_LOG_MAGNET_DATA_ENABLED = "logMagnetDataEnabled";
    private static final String NAME_LOG_ENVIRONMENTAL_DATA_ENABLED = "logEnvironmentalDataEnabled";
    private static final String NAME_FREQUENCY = "frequency";

    /**Send data via Bluetooth LE.**/
    private final boolean sendDataViaBleEnabled;

    /**Log acceleration data.**/
    private final boolean logAccelerationDataEnabled;

    /**Log gyroscope data.**/
    private final boolean logGyroDataEnabled;

    /**Log magnetic data.**/
    private final boolean logMagnetDataEnabled;
    
    /**Log environmental data.**/
    private final boolean logEnvironmentalDataEnabled;
    
    /**Logging frequency.**/
    private final Frequency frequency;
    
    /**
     * The allowed logging rates, in declared order. ordinal() and compareTo follow this order, so
     * inserting a constant in the middle shifts the ordinal of every later one.
     */
    public enum Frequency {
        MS_10, MS_100, S_1, S_10, S_30, M_1, M_10
    }
    
    /**
     * The names in this annotation follow the parameter order one for one, so adding, removing or
     * reordering a parameter needs the same change here. No argument is checked, so frequency may
     * be null.
     */
    @Constructor({NAME_SEND_DATA_VIA_BLE_ENABLED, NAME_LOG_ACCELERATION_DATA_ENABLED, NAME_LOG_GYRO_DATA_ENABLED,
        NAME_LOG_MAGNET_DATA_ENABLED, NAME_LOG_ENVIRONMENTAL_DATA_ENABLED, NAME_FREQUENCY})
    public DataControl(final boolean sendDataViaBleEnabled, final boolean logAccelerationDataEnabled,
            final boolean logGyroDataEnabled, final boolean logMagnetDataEnabled,
            final boolean logEnvironmentalDataEnabled, final Frequency frequency) {
        this.sendDataViaBleEnabled = sendDataViaBleEnabled;
        this.logAccelerationDataEnabled = logAccelerationDataEnabled;
        this.logGyroDataEnabled = logGyroDataEnabled;
        this.logMagnetDataEnabled = logMagnetDataEnabled;
        this.logEnvironmentalDataEnabled = logEnvironmentalDataEnabled;
        this.frequency = frequency;
    }
    
    /**
     * Each boolean getter carries the same NAME_ constant as its constructor parameter, so a value
     * read through a getter shares one name with the constructor slot it came from.
     */
    @Description("Send data via Bluetooth LE.")
    @Getter(NAME_SEND_DATA_VIA_BLE_ENABLED)
    public boolean isSendDataViaBleEnabled() {
        return sendDataViaBleEnabled;
    }

    @Description("Log acceleration data.")
    @Getter(NAME_LOG_ACCELERATION_DATA_ENABLED)
    public boolean isLogAccelerationDataEnabled() {
        return logAccelerationDataEnabled;
    }
    
    @Description("Log gyroscope data.")
    @Getter(NAME_LOG_GYRO_DATA_ENABLED)
    public boolean isLogGyroDataEnabled() {
        return logGyroDataEnabled;
    }
    
    @Description("Log magnetic data.")
    @Getter(NAME_LOG_MAGNET_DATA_ENABLED)
    public boolean isLogMagnetDataEnabled() {
        return logMagnetDataEnabled;
    }

    @Description("Log environmental data.")
    @Getter(NAME_LOG_ENVIRONMENTAL_DATA_ENABLED)
    public boolean isLogEnvironmentalDataEnabled() {
        return logEnvironmentalDataEnabled;
    }

    @Description("Logging frecuency.")
    public Frequency getFrequency() {
        return frequency;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof DataControl) {
            final DataControl another = (DataControl)obj;
            // The flags compare with ==. The frequencies count as equal when both are the same
            // constant or both are null. The null check before equals stops a null frequency on
            // this side from throwing.
            return sendDataViaBleEnabled == another.sendDataViaBleEnabled
                    && logAccelerationDataEnabled == another.logAccelerationDataEnabled
                    && logGyroDataEnabled == another.logGyroDataEnabled
                    && logMagnetDataEnabled == another.logMagnetDataEnabled
                    && logEnvironmentalDataEnabled == another.logEnvironmentalDataEnabled
                    && (frequency == another.frequency || (frequency != null && frequency.equals(another.frequency)));
        }
        // A null argument lands here, because instanceof is false for null.
        return false;
    }
    
    @Override
    public int hashCode() {
        int hashCodeMultiplier = 31;
        // Starts from 31 plus the frequency hash, then folds in each flag as 1 or 0 after
        // multiplying by 31. Example: a null frequency and all flags false give 31, 961, 29791,
        // 923521, 28629151 and finally 887503681. An enum's hashCode is identity-based, so the
        // result for a non-null frequency can differ between JVM runs.
        int hashCode = hashCodeMultiplier + (frequency != null ? frequency.hashCode() : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (sendDataViaBleEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (logAccelerationDataEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (logGyroDataEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (logMagnetDataEnabled ? 1 : 0);
        hashCode = (hashCodeMultiplier * hashCode) + (logEnvironmentalDataEnabled ? 1 : 0);
        return hashCode;
    }
}
