/*
 * Declares a GATT characteristic that exposes only a setter, which takes one command byte. The
 * constants number the commands from 1 to 12, covering data deletion, LED feedback, factory
 * restore, tilt reference, PIN change, ENTER_FOTA_ACTIVE, download configuration and comfort mode.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ControlCharacteristic extends GattCharacteristic {
    public static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA85F";
    public static final String ASSIGNED_NAME = "Control Characteristic";

    /**
     * No constant uses 0; the command numbers start at 1.
     */
    public static final byte DELETE_DATA = 1;
    public static final byte LED_FEEDBACK = 2;
    public static final byte RESTORE_TO_FACTORY_SETTINGS = 3;
    public static final byte CALCULATE_TILT_REFERENCE_POSITION = 4;
    public static final byte CHANGE_PIN = 5;
    public static final byte ENTER_FOTA_ACTIVE = 6;
    public static final byte CONFIGURE_COMPLETE_DOWNLOAD = 7;
    public static final byte CONFIGURE_VIOLATED_DOWNLOAD = 8;
    public static final byte DISABLE_COMFORT_MODE = 9;
    public static final byte ENABLE_COMFORT_MODE = 10;
    public static final byte CONFIGURE_DOWNLOAD_NEW_DATA = 11;
    public static final byte CONFIGURE_VIOLATED_DOWNLOAD_NEW_DATA = 12;

    public void setControl(byte value) throws GattException;
}
