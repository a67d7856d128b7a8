package com.zalnoren.mbs.services.zwave.commandclasses;

import java.util.Arrays;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The User Code Command Class sets and reads the user codes (e.g. door lock PINs) a device keeps
 * under user identifiers.
 */
@ProviderType
public interface CCUserCode extends ZWaveCommandClass {

	/**
	 * A User Code Report: user id, user id status and the code.
	 */
	public static class UserCodeReport {
		/** the user identifier */
		public int userId;
		/** the status of the user identifier (0 available, 1 occupied, 2 reserved, 0xFF not available) */
		public int userIdStatus;
		/** the user code bytes */
		public byte[] userCodeAsBytes;

		/**
		 * Parses the report parameters: user id, status, then the code bytes.
		 * @param params the report's parameters
		 */
		public UserCodeReport(byte[] params) {
			// The masks keep the id and status in 0..255, so status 0xFF reads as 255, not -1.
			userId = params[0] & 0xFF;
			userIdStatus = params[1] & 0xFF;
			// The code is every byte after the first two. It is empty when there are exactly two
			// parameters, and fewer than two throw.
			userCodeAsBytes = Arrays.copyOfRange(params, 2, params.length);
		}

		@java.lang.Override
		public String toString() {
			// The bytes are decoded with the platform default charset, so non-text codes print as
			// unreadable characters.
			return "User id: " + userId + ", status: " + userIdStatus + ", code: " + new String(userCodeAsBytes);
		}
	}

	/**
	 * @return the number of user codes read last from the device, -1 if never read
	 */
	int getCachedUserCodesNumber();

	/**
	 * Reads the number of user codes the device supports.
	 * @return the number of supported user codes
	 * @throws java.io.IOException on communication failure
	 */
	int getUserCodesNumber() throws java.io.IOException;

	/**
	 * Sets a user code given as text.
	 * @throws java.io.IOException on communication failure
	 */
	void setUserCode(int userId, int status, String userCode) throws java.io.IOException;

	/**
	 * Sets a user code given as bytes.
	 * @throws java.io.IOException on communication failure
	 */
	void setUserCode(int userId, int status, byte[] userCode) throws java.io.IOException;

	/**
	 * Reads the user code of a user identifier.
	 * @param userId the user identifier
	 * @return the report
	 * @throws java.io.IOException on communication failure
	 */
	UserCodeReport getUserCode(int userId) throws java.io.IOException;
}
