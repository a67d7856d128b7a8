package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Version Command Class reads the protocol and application versions of a device and the
 * version of each command class it supports.
 */
@ProviderType
public interface CCVersion extends ZWaveCommandClass {

	/**
	 * A Version Report: library type, protocol version and application version.
	 */
	public static class VersionReport {
		/**
		 * Each field is one unsigned report byte, 0..255.
		 */
		public int zwaveLibraryType;
		public int zwaveProtocolVersion;
		public int zwaveProtocolSubVersion;
		public int applicationVersion;
		public int applicationSubVersion;

		public VersionReport(int zwaveLibraryType, int zwaveProtocolVersion, int zwaveProtocolSubVersion,
				int applicationVersion, int applicationSubVersion) {
			this.zwaveLibraryType = zwaveLibraryType;
			this.zwaveProtocolVersion = zwaveProtocolVersion;
			this.zwaveProtocolSubVersion = zwaveProtocolSubVersion;
			this.applicationVersion = applicationVersion;
			this.applicationSubVersion = applicationSubVersion;
		}

		/**
		 * Parses the report parameters in the order of the fields.
		 * @param params the report's parameters
		 */
		public VersionReport(byte[] params) {
			// This needs at least five parameters; fewer throw ArrayIndexOutOfBoundsException.
			// Masking keeps bytes above 127 positive.
			this(params[0] & 0xFF, params[1] & 0xFF, params[2] & 0xFF, params[3] & 0xFF, params[4] & 0xFF);
		}

		@java.lang.Override
		public String toString() {
			// The sub-version prints as a plain number, so sub 5 reads "4.5" and sub 50 reads
			// "4.50"; two versions can only be compared by their fields.
			return "Library type: " + zwaveLibraryType + ", protocol: " + zwaveProtocolVersion + "."
					+ zwaveProtocolSubVersion + ", application: " + applicationVersion + "." + applicationSubVersion;
		}
	}

	/**
	 * Reads the version of a command class the device supports.
	 * @param cl the command class id
	 * @return the version
	 * @throws java.io.IOException on communication failure
	 */
	int getClassVersion(int cl) throws java.io.IOException;

	/**
	 * @param cl the command class id
	 * @return the version of the command class read last, or -1 if not known
	 */
	int getCachedClassVersion(int cl);

	/**
	 * Reads the protocol and application versions from the device.
	 * @throws java.io.IOException on communication failure
	 */
	VersionReport getFirmwareVersions() throws java.io.IOException;

	/**
	 * @return the report read last, or null if none
	 */
	VersionReport getCachedFirmwareVersions();

	/**
	 * @return whether the version of every command class of the device is known
	 */
	boolean areAllClassesVersionsAvailable();
}
