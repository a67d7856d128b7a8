package com.zalnoren.mbs.services.zwave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Gives raw EEPROM and firmware access to a controller identified by a UID string, gated by an
 * access level.
 */
@ConsumerType
public interface ZWaveFirmwareAccess {
    
    /**
     * Access levels passed to the read and write methods; larger values grant more.
     */
    public static final int LEVEL_NONE    = 0;
    public static final int LEVEL_GENERIC = 1;
    public static final int LEVEL_MANUFACTURER = 100;
    
    /**
     * Status codes returned by writeEEPROM and writeFirmware; zero means success and every failure
     * is negative.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_INCOMPATIBLE_TARGET = -1;
    public static final int ERROR_CORRUPTED_IMAGE = -2;
    public static final int ERROR_GENERAL_IO_ERROR = -100;
    
    /**
     * Issue a notificaton for controller notified connected if this key 
     * is set to true in the {@link PropertyAccess} of the API.
     */
    public static final String ONLINE_READ_ACCESS_SUPPORTED = "mbs.zwave.firmware.allow.online.read.access";
    
    /**
     * Use this key to set unique id of the controller. If not
     * set UID will be retrieved via API. If set in the PropertyAccess
     * it will be injected directly to the controller object skipping
     * not needed API call.
     */
    public static final String UID = "mbs.zwave.firmware.access.UID";
    
    /**
     * Returns an int status telling whether the controller with this UID can be accessed at the
     * given level.
     */
    public int controllerSupported(String UID, int accessLevel);
    
    /**
     * Streams the EEPROM contents to out; failures surface as IOException rather than as a status
     * code.
     */
    public void readEEPROM(String UID, int ACCESS_LEVEL, Map 
            options, OutputStream out) throws IOException;
    
    /**
     * Reads the EEPROM image from in and reports failure through one of the ERROR_ codes instead
     * of throwing.
     */
    public int writeEEPROM(String UID, int ACCESS_LEVEL, Map 
            options, InputStream in);
    
    /**
     * Streams the firmware image to out; failures surface as IOException.
     */
    public void readFirmware(String UID, int ACCESS_LEVEL, Map 
            options, OutputStream out) throws IOException;
    
    /**
     * Reads a firmware image from in; returns ERROR_NO_ERROR or a negative ERROR_ code.
     */
    public int writeFirmware(String UID, int ACCESS_LEVEL, Map 
            options, InputStream in);
    
}
