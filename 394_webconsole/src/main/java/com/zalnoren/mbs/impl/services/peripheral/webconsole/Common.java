package com.zalnoren.mbs.impl.services.peripheral.webconsole;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.osgi.framework.Bundle;

/**
 * Static lookups that map numeric codes to labels, plus helpers that turn string maps into JSON.
 * It is not instantiable.
 */
public final class Common {
	
	/**
	 * Matching is exact, and any code not listed, including gaps such as 1014 to 1019, returns the
	 * generic "ERROR".
	 */
	public static String getErrorByCode(int code) {
		switch(code) {
			case 1001: return "REPOSITORY_CONNECTION_ERROR"; // Connection with the repository is not established.
			case 1002: return "REPOSITORY_BAD_RESPONSE_ERROR"; // Repository sends unexpected response.
			case 1003: return "REPOSITORY_NO_RESPONSE_ERROR"; // Unable to get response from the repository.
			case 1004: return "REPOSITORY_AGENT_MISSING_ERROR"; // Repository is dissociated from the Agent.
			case 1005: return "REPOSITORY_UNRECOGNIZED_REQUEST_ERROR";
			case 1006: return "DRIVER_NOT_AVAILABLE_ERROR"; // Driver is missing in the repository.
			case 1007: return "DRIVER_IN_USE_ERROR"; // The driver is already in use.
			case 1008: return "DRIVER_START_ERROR"; // OSGi bundle with the driver is not started.
			case 1009: return "DRIVER_STOP_ERROR"; // OSGi bundle with the driver is not stopped.
			case 1010: return "DRIVER_INSTALL_ERROR"; // Driver installation error.
			case 1011: return "DRIVER_UNINSTALL_ERROR"; // Driver uninstallation error.
			case 1012: return "DRIVER_UPDATE_ERROR"; // Driver updating error.
			case 1013: return "DRIVER_UNINSTALLED_ERROR"; // Driver is uninstalled.
			case 1020: return "DRIVER_ELEMENT_MISSING_ERROR"; // Driver element missing error.
			case 1021: return "DRIVER_ELEMENT_LOWER_VERSION_ERROR"; // Driver element version is lower than the requested one.
			case 1022: return "DRIVER_STOPPED_ERROR"; // OSGi bundle is stopped.
			case 1104: return "COMMUNICATION_ERROR"; // Communication error.
			case 1105: return "WRONG_CREDENTIALS_ERROR"; // Wrong credentials error.
			case 1106: return "SESSION_EXPIRED_ERROR"; // Session expired error.
			case 1107: return "CONFIGURATION_DELETED_ERROR"; // Configuration deleted error.
			case 1108: return "DRIVER_EVENTS_MISSING_ERROR"; // Driver events are missing error.
			case 1109: return "DRIVER_DEPENDENCY_MISSING_ERROR"; // Driver dependency is missing error.
			case 1110: return "NOT_CONFIGURED_ERROR"; // The driver must be configured.
			case 1111: return "MISSING_SECURITY_KEYS_ERROR"; // The needed security keys are missing.
			case 1112: return "FMW_UPDATE_ERROR"; // Firmware update error.
			case 1113: return "MISSING_METATYPE_ERROR"; // Metatype information is missing.
			default: return "ERROR";
		}
	}
	
	/**
	 * Value 7 has no case, so it falls to the unknown label along with any out-of-range value.
	 */
	public static String getPeripheralStatus(int status) {
		switch(status) {
			case 0: return "peripheralStatusOnline"; // Peripheral is online and accessible.
			case 1: return "peripheralStatusOffline"; // Peripheral is offline and therefore not accessible.
			case 2: return "peripheralStatusNotAssociated";
			case 3: return "peripheralStatusRemoved"; // Peripheral has been removed and is no longer accessible.
			case 4: return "peripheralStatusPending";
			case 5: return "peripheralStatusConnecting";
			case 6: return "peripheralStatusDisabled"; // Peripheral is disabled and cannot be controlled.
			case 8: return "peripheralStatusFmwUpdating"; // Peripheral is in a firmware update mode.
			default: return "peripheralStatusUnknown";
		}		
	}
	
	/**
	 * Keep the cases in step with getPeripheralStatus. The two differ only in wording of the
	 * result.
	 */
	public static String getPeripheralStatusSimple(int status) {
		switch(status) {
			case 0: return "online"; // Peripheral is online and accessible.
			case 1: return "offline"; // Peripheral is offline and therefore not accessible.
			case 2: return "not associated";
			case 3: return "removed"; // Peripheral has been removed and is no longer accessible.
			case 4: return "pending";
			case 5: return "connecting";
			case 6: return "disabled"; // Peripheral is disabled and cannot be controlled.
			case 8: return "firmware updating"; // Peripheral is in a firmware update mode.
			default: return "status unknown";
		}
	}
	
	/**
	 * Most values are single bits, but the switch matches the whole value. A combined mask, for
	 * example 1 | 8 = 9, is not split and returns "Unknown".
	 */
	public static String getPeripheralInterface(int type_interface) {
		switch(type_interface) {
			case 1: return "USB"; //	Peripherals connected to a Universal Serial Bus.
			case 2: return "ESATA"; //	Peripherals connected to eSATA interfaces.
			case 4: return "IEEE1394"; //	Peripherals connected to a IEEE 1394 bus.
			case 8: return "ETHERNET";
			case 16: return "COM"; //	Peripherals connected to a (serial) COM interface.
			case 32: return "LPT"; //	Peripherals connected to a (parallel) LPT interface.
			case 64: return "PCMCIA"; //	Peripherals connected directly to a PCMCIA bus.
			case 128: return "EXPRESSCARD"; //	Peripherals connected directly to an ExpressCard bus.
			case 264: return "UPNP";
			case 512: return "SIMULATION";
			case 1024: return "OTHER";
			case 2056: return "ONVIF";
			default: return "Unknown";
		}
	}
	
	/**
	 * The values are compared exactly, not as bit flags. For example, 3 yields "started" rather
	 * than installed plus something else.
	 */
	public static String getDriverinfoStatus(int status) {
		switch(status) {
			case 0: return "driverinfoStatusNotInitialized"; //	Driver is not initialized.
			case 1: return "driverinfoStatusInstalled"; //	The driver is installed.
			case 4: return "driverinfoStatusNotInstalled"; //	The driver is not installed.
			case 8: return "driverinfoStatusInstalling"; //	The driver is in installing process.
			case 16: return "driverinfoStatusUpdating"; //	The driver is in updating process.
			case 32: return "driverinfoStatusUninstalling"; //	The driver is in uninstalling process.
			case 3: return "driverinfoStatusStarted"; //	The driver is started.
			case 128: return "driverinfoStatusStopping"; //	The driver is in stopping process.
			case 64: return "driverinfoStatusStarting"; //	The driver is in starting process.
			default: return "driverinfoStatusUnknown";
		}
	}
	
	/**
	 * Keep the cases in step with getDriverinfoStatus, using the same numbers with plain wording.
	 */
	public static String getDriverinfoStatusSimple(int status) {
		switch(status) {
			case 0: return "not initialized"; //	Driver is not initialized.
			case 1: return "installed"; //	The driver is installed.
			case 4: return "not installed"; //	The driver is not installed.
			case 8: return "installing"; //	The driver is in installing process.
			case 16: return "updating"; //	The driver is in updating process.
			case 32: return "uninstalling"; //	The driver is in uninstalling process.
			case 3: return "started"; //	The driver is started.
			case 128: return "stopping"; //	The driver is in stopping process.
			case 64: return "starting"; //	The driver is in starting process.
			default: return "status unknown";
		}
	}
	
	public static String getDriverElementInfoType(int type) {
		switch(type) {
			case 0: return "driverElementTypeBundle"; //	DriverElementInfo type representing OSGi bundle.
			case 1: return "driverElementTypeDriver"; //	DriverElementInfo type representing adapted driver bundle.
			case 2: return "driverElementTypeMprmApplication"; //	DriverElementInfo type representing MPRM application.
			default: return "driverElementTypeUnknown";
		}
	}
	
	/**
	 * Unlike getDriverElementInfoType, an unrecognized type returns an empty string rather than an
	 * "unknown" label. The number is embedded, for example 1 gives "TYPE_OS_DRIVER(1)".
	 */
	public static String getDriverElementInfoFormatted(int type) {
		switch(type) {
			case 0: return "TYPE_OSGI_BUNDLE(" + type + ")"; //	DriverElementInfo type representing OSGi bundle.
			case 1: return "TYPE_OS_DRIVER(" + type + ")"; //	DriverElementInfo type representing adapted driver bundle.
			case 2: return "TYPE_MPRM_APP(" + type + ")"; //	DriverElementInfo type representing MPRM application.
			default: return "";
		}
	}
	
	public static String getBundleState(long state) {
		// The long is narrowed to int to fit the switch. Framework state constants are small ints,
		// and any other value lands in the default.
		switch((int)state) {
			case Bundle.UNINSTALLED: return "bundleStateUninstalled";
			case Bundle.INSTALLED: return "bundleStateInstalled";
			case Bundle.RESOLVED: return "bundleStateResolved";
			case Bundle.STARTING: return "bundleStateStarting";
			case Bundle.STOPPING: return "bundleStateStopping";
			case Bundle.ACTIVE: return "bundleStateActive";
			default: return "bundleStateUnknown";
		}
	}
	
	/**
	 * Builds a new array of [key, value] pairs in the map's iteration order. A null value becomes
	 * "", so every pair has two string entries.
	 */
	public static JSONArray getPropertiesFromMap(Map<String, String> properties){
		final JSONArray arr = new JSONArray();
		final Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			final JSONArray ta = new JSONArray();
			Map.Entry<String,String> pairs = it.next();
			ta.put(pairs.getKey());
			ta.put(null == pairs.getValue() ? "" : pairs.getValue().toString());
			arr.put(ta);
		}
		return arr;
	}
	
	/**
	 * Adds to and returns the same array that was passed in. The value is stored as it is, so a
	 * null value is handled by JSONArray rather than replaced with "".
	 */
	public static JSONArray appendPropertiesFromMap(JSONArray arr, Map<String, String> properties){
		final Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			final JSONArray ta = new JSONArray();
			Map.Entry<String,String> pairs = it.next();
			ta.put(pairs.getKey());
			ta.put(pairs.getValue());
			arr.put(ta);
		}
		return arr;
	}
	
	/**
	 * Prevents instantiation of this static-only holder.
	 */
	private Common(){
	}
	
}
