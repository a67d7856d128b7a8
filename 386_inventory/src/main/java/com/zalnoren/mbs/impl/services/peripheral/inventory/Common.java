/*
 * Static lookup helpers that turn integer codes from the peripheral, driver-info, driver-element
 * and OSGi bundle APIs into strings, plus two helpers that turn a map into a JSON array of [key,
 * value] pairs. Peripheral and driver-info statuses each come in two forms: a camel-case key with
 * a fixed prefix, such as "peripheralStatusOnline", and a short readable phrase, such as "online".
 * Every switch has a default branch, so an unmatched code still yields a string rather than null
 * or an exception. Printer calls the readable and formatted forms while writing its text report.
 */
package com.zalnoren.mbs.impl.services.peripheral.inventory;

import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.osgi.framework.Bundle;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class Common {

    private Common() {
        /*
         * common class => no need to instantiate it
         */
    }

    /**
     * Maps an error code to its constant-style name. The numbering has gaps (1014 to 1019 and 1023
     * to 1103), and any code outside the listed cases, gaps included, returns the generic "ERROR":
     * for example 1104 gives "COMMUNICATION_ERROR" while 1015 gives "ERROR". Printer uses it for
     * both peripheral and driver errors.
     */
    public static String getErrorByCode(int errCode) {
        switch (errCode) {
        //Repository Errors
        case 1001:
            return "REPOSITORY_CONNECTION_ERROR";
        case 1002:
            return "REPOSITORY_BAD_RESPONSE_ERROR";
        case 1003:
            return "REPOSITORY_NO_RESPONSE_ERROR";
        case 1004:
            return "REPOSITORY_AGENT_MISSING_ERROR";
        case 1005:
            return "REPOSITORY_UNRECOGNIZED_REQUEST_ERROR";
        //Driver Errors
        case 1006:
            return "DRIVER_NOT_AVAILABLE_ERROR";
        case 1007:
            return "DRIVER_IN_USE_ERROR";
        case 1008:
            return "DRIVER_START_ERROR";
        case 1009:
            return "DRIVER_STOP_ERROR";
        case 1010:
            return "DRIVER_INSTALL_ERROR";
        case 1011:
            return "DRIVER_UNINSTALL_ERROR";
        case 1012:
            return "DRIVER_UPDATE_ERROR";
        case 1013:
            return "DRIVER_UNINSTALLED_ERROR";
        case 1020:
            return "DRIVER_ELEMENT_MISSING_ERROR";
        case 1021:
            return "DRIVER_ELEMENT_LOWER_VERSION_ERROR";
        case 1022:
            return "DRIVER_STOPPED_ERROR";
        case 1104:
            return "COMMUNICATION_ERROR";
        case 1105:
            return "WRONG_CREDENTIALS_ERROR";
        case 1106:
            return "SESSION_EXPIRED_ERROR";
        case 1107:
            return "CONFIGURATION_DELETED_ERROR";
        case 1108:
            return "DRIVER_EVENTS_MISSING_ERROR";
        case 1109:
            return "DRIVER_DEPENDENCY_MISSING_ERROR";
        case 1110:
            return "NOT_CONFIGURED_ERROR";
        case 1111:
            return "MISSING_SECURITY_KEYS_ERROR";
        case 1112:
            return "FMW_UPDATE_ERROR";
        case 1113:
            return "MISSING_METATYPE_ERROR";
        default:
            return "ERROR";
        }
    }

    /**
     * @param peripheralStatus
     * @return status key with the prefix "peripheralStatus"
     */
    public static String getPeripheralStatus(int peripheralStatus) {
        // Status 7 has no case, so it falls to the default like any other unmatched value and
        // yields "peripheralStatusUnknown"; these cases mirror getPeripheralStatusSimple one for
        // one.
        switch (peripheralStatus) {
        case 0:
            return "peripheralStatusOnline";
        case 1:
            return "peripheralStatusOffline";
        case 2:
            return "peripheralStatusNotAssociated";
        case 3:
            return "peripheralStatusRemoved";
        case 4:
            return "peripheralStatusPending";
        case 5:
            return "peripheralStatusConnecting";
        case 6:
            return "peripheralStatusDisabled";
        case 8:
            return "peripheralStatusFmwUpdating";
        default:
            return "peripheralStatusUnknown";
        }
    }

    /**
     * @param peripheralStatus
     * @return short, human readable status
     */
    public static String getPeripheralStatusSimple(int peripheralStatus) {
        // Same cases as getPeripheralStatus but returning lower-case words: 8 gives "firmware
        // updating", and 7 or a negative value gives "status unknown".
        switch (peripheralStatus) {
        case 0:
            return "online";
        case 1:
            return "offline";
        case 2:
            return "not associated";
        case 3:
            return "removed";
        case 4:
            return "pending";
        case 5:
            return "connecting";
        case 6:
            return "disabled";
        case 8:
            return "firmware updating";
        default:
            return "status unknown";
        }
    }

    /**
     * Java requires switch labels to be compile-time constants, so these Peripheral fields must be
     * constant ints and no two may share a value. An int equal to none of them prints as
     * "Unknown", capitalised unlike the other fallbacks.
     */
    public static String getPeripheralInterface(int peripheralInterface) {
        switch (peripheralInterface) {
        case Peripheral.INTERFACE_USB:
            return "USB";
        case Peripheral.INTERFACE_ESATA:
            return "ESATA";
        case Peripheral.INTERFACE_IEEE1394:
            return "IEEE1394";
        case Peripheral.INTERFACE_ETHERNET:
            return "ETHERNET";
        case Peripheral.INTERFACE_COM:
            return "COM";
        case Peripheral.INTERFACE_LPT:
            return "LPT";
        case Peripheral.INTERFACE_PCMCIA:
            return "PCMCIA";
        case Peripheral.INTERFACE_EXPRESSCARD:
            return "EXPRESSCARD";
        case Peripheral.INTERFACE_UPNP:
            return "UPNP";
        case Peripheral.INTERFACE_SIMULATION:
            return "SIMULATION";
        case Peripheral.INTERFACE_OTHER:
            return "OTHER";
        case Peripheral.INTERFACE_ONVIF:
            return "ONVIF";
        default:
            return "Unknown";
        }
    }

    /**
     * Key form of the driver-info status, with one case per DriverInfo status constant and
     * "driverinfoStatusUnknown" for anything else.
     */
    public static String getDriverinfoStatus(int driverStatus) {
        switch (driverStatus) {
        case DriverInfo.STATUS_NOT_INITIALIZED:
            return "driverinfoStatusNotInitialized";
        case DriverInfo.STATUS_INSTALLED:
            return "driverinfoStatusInstalled";
        case DriverInfo.STATUS_STARTED:
            return "driverinfoStatusStarted";
        case DriverInfo.STATUS_NOT_INSTALLED:
            return "driverinfoStatusNotInstalled";
        case DriverInfo.STATUS_INSTALLING:
            return "driverinfoStatusInstalling";
        case DriverInfo.STATUS_UPDATING:
            return "driverinfoStatusUpdating";
        case DriverInfo.STATUS_UNINSTALLING:
            return "driverinfoStatusUninstalling";
        case DriverInfo.STATUS_STARTING:
            return "driverinfoStatusStarting";
        case DriverInfo.STATUS_STOPPING:
            return "driverinfoStatusStopping";
        default:
            return "driverinfoStatusUnknown";
        }
    }

    /**
     * Readable form of the same statuses, in the same case order as getDriverinfoStatus; Printer
     * shows it after each descriptor UID when driver info is present.
     */
    public static String getDriverinfoStatusSimple(int driverStatus) {
        switch (driverStatus) {
        case DriverInfo.STATUS_NOT_INITIALIZED:
            return "not initialized";
        case DriverInfo.STATUS_INSTALLED:
            return "installed";
        case DriverInfo.STATUS_STARTED:
            return "started";
        case DriverInfo.STATUS_NOT_INSTALLED:
            return "not installed";
        case DriverInfo.STATUS_INSTALLING:
            return "installing";
        case DriverInfo.STATUS_UPDATING:
            return "updating";
        case DriverInfo.STATUS_UNINSTALLING:
            return "uninstalling";
        case DriverInfo.STATUS_STARTING:
            return "starting";
        case DriverInfo.STATUS_STOPPING:
            return "stopping";
        default:
            return "status unknown";
        }
    }

    /**
     * @param type
     * @return type of driver element info.
     */
    public static String getDriverElementInfoType(int type) {
        // Key form for a driver element type: 0, 1 and 2 give the Bundle, Driver and RmApplication
        // keys, and any other value gives "driverElementTypeUnknown".
        switch (type) {
        case 0:
            return "driverElementTypeBundle";
        case 1:
            return "driverElementTypeDriver";
        case 2:
            return "driverElementTypeRmApplication";
        default:
            return "driverElementTypeUnknown";
        }
    }

    /**
     * @param type
     * @return constant name of the driver element type followed by its value in parentheses.
     */
    public static String getDriverElementInfoFormatted(int type) {
        // Builds the constant name followed by the number, so type 1 gives "TYPE_OS_DRIVER(1)".
        // Unlike the other lookups, the default is an empty string, so Printer's "Type: " line
        // ends with nothing for an unknown type.
        switch (type) {
        case 0:
            return "TYPE_OSGI_BUNDLE(" + type + ")";
        case 1:
            return "TYPE_OS_DRIVER(" + type + ")";
        case 2:
            return "TYPE_RM_APP(" + type + ")";
        default:
            return "";
        }
    }

    public static String getBundleState(long bundleId) {
        // The long is narrowed to int before it is matched against the Bundle state constants, so
        // only its low 32 bits count; a value that matches none of them gives
        // "bundleStateUnknown".
        switch ((int) bundleId) {
        case Bundle.UNINSTALLED:
            return "bundleStateUninstalled";
        case Bundle.INSTALLED:
            return "bundleStateInstalled";
        case Bundle.RESOLVED:
            return "bundleStateResolved";
        case Bundle.STARTING:
            return "bundleStateStarting";
        case Bundle.STOPPING:
            return "bundleStateStopping";
        case Bundle.ACTIVE:
            return "bundleStateActive";
        default:
            return "bundleStateUnknown";
        }
    }
    
    public static JSONArray getPropertiesFromMap(Map properties) {

        // Each entry becomes a two-element array [key, text]: the value goes through toString, and
        // a null value becomes the empty string. Entries keep the map's own iteration order. The
        // map must not be null, because entrySet is called on it directly.
        JSONArray properyArr = new JSONArray();
        Iterator it = properties.entrySet().iterator();
        while (it.hasNext()) {
            JSONArray ta = new JSONArray();
            Map.Entry pairs = (Map.Entry) it.next();
           
            ta.put(pairs.getKey());
            ta.put(null == pairs.getValue() ?  "" : pairs.getValue().toString());
            properyArr.put(ta);
        }
        return properyArr;
    }

    public static JSONArray appendPropertiesFromMap(JSONArray array, Map keyValues) {

        // Unlike getPropertiesFromMap, this adds pairs to the caller's array in place and stores
        // each value as is, with no toString call or null replacement. It returns that same array,
        // so an array holding one pair plus a two-entry map comes back holding three pairs.
        Iterator it = keyValues.entrySet().iterator();
        while (it.hasNext()) {
            JSONArray ta = new JSONArray();
            Map.Entry pairs = (Map.Entry) it.next();
            ta.put(pairs.getKey());
            ta.put(pairs.getValue());
            array.put(ta);
        }
        return array;
    }
    
}
