package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents Status Information Characteristic. Shows the status of the device. Updates when the device changes
 * its status.
 */
@ProviderType
public interface StatusInformationCharacteristic extends GattCharacteristic {
    /** The UUID of Status Information Characteristic */
    static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA851" ;
    /** The assigned name of Status Information Characteristic */
    static final String ASSIGNED_NAME = "Status Information Characteristic" ;

    /** No error */
    static final byte NO_ERRORS = 0x00;
    /** Error configuration change when Logging is in progress */
    static final byte ERROR_CHANGE_WHILE_LOGGING = 0x01;
    /** Error configuration change when data is logged */
    static final byte ERROR_CHANGE_WHILE_LOGGED_DATA = 0x02;
    /** Error logging to internal memory */
    static final byte ERROR_INTERNAL_MEMORY = 0x03;
    /** Error logging to external memory */
    static final byte ERROR_EXTERNAL_MEMORY = 0x04;

    /** Accelerometer sensor error */
    static final byte ERROR_ACCELEROMETER_SENSOR = 0x05;
    /** Environmental sensor error */
    static final byte ERROR_ENVIRONMENTAL_SENSOR = 0x06;
    /** Light sensor error */
    static final byte ERROR_LIGHT_SENSOR = 0x07;
    /** Temperature sensor error */
    static final byte ERROR_TEMPERATURE_SENSOR = 0x08;

    /** Battery low error */
    static final byte ERROR_BATTERY_LOW = 0x09;
    /** External memory full error */
    static final byte ERROR_EXTERNAL_MEMORY_FULL = 0x0A;
    /** Factory reset is detected while logging is in progress */
    static final byte ERROR_FACTORY_RESET_WHILE_LOGGING = 0x10;
    /** No data logged yet */
    static final byte ERROR_NO_DATA_LOGGED = 0x11;

    /** Reference time not set */
    static final byte ERROR_NO_REFERENCE_TIME = 0x12;
    /** Noisy environment or too much noise or movement */
    static final byte ERROR_NOISE_OR_MOVEMENT = 0x13;
    /** Invalid configurations */
    static final byte ERROR_INVALID_CONFIGURATION = 0x14;

    /** Authentication required for critical operations */
    static final byte ERROR_AUTHENTICATION_REQUIRED = 0x15;
    /** Incorrect PIN authentication */
    static final byte ERROR_PIN_AUTHENTICATION_FAIL = 0x16;
    /** Old and New PIN mismatch */
    static final byte ERROR_NEW_PIN_MISMATCH = 0x17;
    /** Old PIN doesn't match the stored one */
    static final byte ERROR_OLD_PIN_VERIFY_FAIL = 0x18;

    /** Correct PIN authentication */
    static final byte INFO_PIN_AUTHENTICATED = 0x19;
    /** PIN changed successfully */
    static final byte INFO_PIN_CHANGED = 0x1A;
    /** Old PIN verified successfully */
    static final byte INFO_OLD_PIN_VERIFIED = 0x1B;
    /** Re-enter the new PIN to confirm */
    static final byte INFO_REENTER_PIN_TO_CONFIRM = 0x1C;

    /** PIN authentication blocked for 5 seconds */
    static final byte INFO_PIN_BLOCKED_5S = 0x1D;
    /** PIN authentication blocked for 60 seconds */
    static final byte INFO_PIN_BLOCKED_60S = 0x1E;
    /** FOTA mode started */
    static final byte INFO_FOTA_MODE_STARTED = 0x1F;
    /** FOTA timeout */
    static final byte INFO_FOTA_TIMEOUT = 0x20;

    /** Delete logged data command successful. Log data will be deleted */
    static final byte INFO_LOG_DATA_DELETED = 0x21;
    /** Error while deleting Logged data */
    static final byte INFO_DELETE_LOG_DATA_FAIL = 0x22;
    /** Error while another FOTA session in progress */
    static final byte ERROR_FOTA_IN_PROGRESS = 0x23;
    /** Info indicating external memory full */
    static final byte INFO_EXTERNAL_MEMORY_FULL = 0x24;
    /** Info indicating User would like to download all the log data */
    static final byte INFO_DOWNLOAD_ALL_DATA = 0x25;
    /** Info indicating User would like to download all the violation data */
    static final byte INFO_DOWNLOAD_VIOLATED_DATA = 0x26;
    /** Error violated data not available for download */
    static final byte ERROR_NO_VIOLATED_DATA = 0x27;

    /*Comfort mode*/
    /** Comfort mode disabled */
    static final byte INFO_COMFORT_MODE_DISABLED = 0x28;
    /** Comfort mode enabled */
    static final byte INFO_COMFORT_MODE_ENABLED = 0x29;
    /** Error comfort mode is enabled and unable to start logging */
    static final byte ERROR_COMFORT_MODE_ENABLED = 0x2A;

    /*Log data download*/
    /** Ready to download all data after connection, if new data available */
    static final byte INFO_DOWNLOAD_NEW_DATA = 0x2B;
    /** Ready to download all violation data, if new data available */
    static final byte INFO_DOWNLOAD_NEW_VIOLATED_DATA = 0x2C;
    /** Error no new data since last download */
    static final byte ERROR_NO_NEW_DATA = 0x2D;
    /** Error no new violation data since last download */
    static final byte ERROR_NO_NEW_VIOLATED_DATA = 0x2E;

    /** Unknown error */
    static final byte ERROR_UNKNOWN = (byte)0xFF;


    /**
     * Returns the current status.
     * @return the error code, takes values from {@link #NO_ERRORS NO_ERRORS} to {@link #ERROR_UNKNOWN ERROR_UNKNOWN}
     * @throws GattException if the remote device couldn't be contacted or the characteristic could not be read
     */
    byte getCurrentStatus() throws GattException;

    /**
     * Returns the associated CCC descriptor.
     * The descriptor is used to configure the notifications.
     * @return the descriptor, not {@code null}
     * @see com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor
     */
    ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
