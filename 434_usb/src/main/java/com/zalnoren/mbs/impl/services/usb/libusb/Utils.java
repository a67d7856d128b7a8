/*
 * Static helpers that turn libusb error codes into UsbException, parse the libusb and JNI version
 * strings once and cache them, and detect macOS and its version from system properties.
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

import javax.usb.UsbException;
import javax.usb.UsbPlatformException;

import org.osgi.framework.Version;

public class Utils {

	private static Version versionLibusb;

	private static Version versionJNI;

	public static UsbException errorToUsbException(int error) {
		return errorToUsbException(error, "");
	}

	/**
	 * Code 0 gives null, so callers must test before throwing; any other code gives a
	 * UsbPlatformException carrying the code, with the prefix, " : " and libusb's error text. An
	 * empty prefix gets no separator.
	 */
	public static UsbException errorToUsbException(int error, String string) {
		if (0 < string.length()) {
			string += " : ";
		}
		switch (error) {
		case 0:
			return null;
		default:
			return new UsbPlatformException(string + LibUsb.getStrError(error),
					error);
		}
	}

	/**
	 * Parsed once and cached; an unparseable string becomes 0.0.0, which makes Manager.start skip
	 * hotplug.
	 */
	static Version getLibusbVersion() {
		if (versionLibusb == null) {
			String version = LibUsb.getLibVersion();
			try {
				versionLibusb = Version.parseVersion(version);
			} catch (IllegalArgumentException e) {
				versionLibusb = new Version(0, 0, 0);
			}
		}
		return versionLibusb;
	}

	static Version getJNIVersion() {
		if (versionJNI == null) {
			String version = LibUsb.getJNIVersion();
			try {
				versionJNI = Version.parseVersion(version);
			} catch (IllegalArgumentException e) {
				versionJNI = new Version(0, 0, 0);
			}
		}
		return versionJNI;
	}
	
	public static boolean isMacOS() {
		String osName = System.getProperty("os.name").toLowerCase();
		boolean isMacOs = osName.startsWith("mac os x");	
		if (isMacOs) return true;
		return false;
	}
	
	/**
	 * Needs os.name to start with mac os x and os.version to map to at least 10145 through
	 * trimPointsAndAdd0: 10.13.6 gives 10136 and false, 10.15 gives 10150 and true. A missing
	 * os.version defaults to 0 and gives false.
	 */
	public static boolean isMacOSMojave(){
		String osName = System.getProperty("os.name").toLowerCase();
		boolean isMacOs = osName.startsWith("mac os x");
		if(isMacOs){
			String osVersion = System.getProperty("os.version", "0");
			String tmpString = trimPointsAndAdd0(osVersion);
			int MacOsXVersion = Integer.valueOf(tmpString);
			if(MacOsXVersion >= 10145) return true;
		}
		return false;
	}
	
	/**
	 * Weights major, minor and patch by 1000, 10 and 1: "10.14.5" gives "10145" and "10.14"
	 * gives "10140", so both can be compared with 10145. Letters in the version make
	 * Integer.parseInt throw.
	 */
	private static String trimPointsAndAdd0(String tempString){
		String[] parts = tempString.split("\\.");
		int[] weights = {1000, 10, 1};
		int value = 0;
		for(int i=0; i< parts.length && i < weights.length; i++){
			value += Integer.parseInt(parts[i]) * weights[i];
		}
		return String.valueOf(value);
	}

}
