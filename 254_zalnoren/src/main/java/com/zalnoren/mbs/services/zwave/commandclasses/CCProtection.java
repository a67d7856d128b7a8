package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.util.Arrays;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Protection Command Class interface.
 */
@ProviderType
public interface CCProtection extends ZWaveCommandClass {

	/**
	 * Command Class ID of Protection Command Class.
	 */
	public static final int COMMAND_CLASS_PROTECTION = 0x75;

	/** Local Protection State type */
	/** Local Protection State: Unprotected */
	public static final int LOCAL_PROTECTION_STATE_UNPROTECTED = 0;

	/** Local Protection State: Protection by Sequence */
	public static final int LOCAL_PROTECTION_STATE_PROTECTION_BY_SEQUENCE = 1;

	/** Local Protection State: No Operation Possible */
	public static final int LOCAL_PROTECTION_STATE_NO_OPERATION_POSSIBLE = 2;

	/** RF Protection State type */
	/** RF Protection State: Unprotected */
	public static final int RF_PROTECTION_STATE_UNPROTECTED = 0;

	/** RF Protection State: No RF control */
	public static final int RF_PROTECTION_STATE_NO_RF_CONTROL = 1;

	/** RF Protection State: No RF response */
	public static final int RF_PROTECTION_STATE_NO_RF_RESPONSE = 2;

	/**
	 * Version 1 commands constants
	 */

	/** Protection Version: V1 */
	public static final int PROTECTION_VERSION_V1 = 0x1;

	/** Protection Command: Set */
	public static final int SET_V1 = 0x1;

	/** Protection Command: Get */
	public static final int GET_V1 = 0x2;

	/** Protection Command: Report */
	public static final int REPORT_V1 = 0x3;

	/**
	 * Version 2 commands constants
	 */

	/** Protection Version: V2 */
	public static final int PROTECTION_VERSION_V2 = 0x2;

	/** Protection Command: Set */
	public static final int SET_V2 = 0x1;

	/** Protection Command: Get */
	public static final int GET_V2 = 0x2;

	/** Protection Command: Report */
	public static final int REPORT_V2 = 0x3;

	/**
	 * Protection Byte 1 Fields
	 */

	/** Local Protection State */
	public static final int LOCAL_PROTECTION_STATE_MASK_V2 = 0x0F;

	/** RF Protection State */
	public static final int RF_PROTECTION_STATE_MASK_V2 = 0x0F;

	/**
	 * Reserved field in Byte 1
	 */
	/** Protection reserved field mask */
	public static final int PROTECTION_RESERVED_MASK_V2 = 0xF0;

	/** Protection reserved field shift */
	public static final int PROTECTION_RESERVED_SHIFT_V2 = 4;

	/** Protection Command: Get Supported */
	public static final int GET_SUPPORTED_V2 = 0x04;

	/** Protection Command: Report Supported */
	public static final int REPORT_SUPPORTED_V2 = 0x05;

	/** Protection Command: Set EC */
	public static final int SET_EC_V2 = 0x06;

	/** Protection Command: Get EC */
	public static final int GET_EC_V2 = 0x07;

	/** Protection Command: Report EC */
	public static final int REPORT_EC_V2 = 0x08;

	/** Protection Command: Set Timeout */
	public static final int SET_TIMEOUT_V2 = 0x09;

	/** Protection Command: Get Timeout */
	public static final int GET_TIMEOUT_V2 = 0x0A;

	/** Protection Command: Report Timeout */
	public static final int REPORT_TIMEOUT_V2 = 0x0B;

	/** Timeout Bits Mask */
	public static final int TIMEOUT_BIT_MASK_V2 = 0x01;

	/** Exclusive Control Bits Mask */
	public static final int EXCLUSIVE_CONTROL_BIT_MASK_V2 = 0x02;

	/** Protection Command: Report Supported Reserved Mask */
	public static final int SUPPORTED_REPORT_RESERVED_MASK_V2 = 0xFC;

	/** Protection Command: Report Supported Reserved Shift */
	public static final int SUPPORTED_REPORT_RESERVED_SHIFT_V2 = 0x02;

	/**
	 * Timeout Protection Constants
	 */
	public static final int TIMEOUT_NO_TIMER = 0;
	/**
	 * Timer values fall in two bands. 1 to 60 are counted in seconds and 65 to 254 in minutes.
	 * Values 61 to 64 belong to neither band. 0 and 255 are the two special values on either side.
	 */
	public static final int TIMEOUT_SECOND_RESOLUTION_INFIMUM = 1;
	public static final int TIMEOUT_SECOND_RESOLUTION_SUPREMUM = 60;
	public static final int TIMEOUT_MINUTE_RESOLUTION_INFIMUM = 65;
	public static final int TIMEOUT_MINUTE_RESOLUTION_SUPREMUM = 254;
	public static final int TIMEOUT_NO_TIMEOUT = 255;

	/**
	 * Set Protection command. Version 1 compatible
	 * @param state
	 *            new local protection state
	 * @throws IOException
	 */
	public void setState(int state) throws IOException;

	/**
	 * Set Protection command. Version 2 compatible
	 * @param localState local protection state
	 * @param rfState rf protection state
	 * @throws IOException
	 */
	public void setState(int localState, int rfState) throws IOException;

	/**
	 * Get cached local protection state. The cache is renewed every time the
	 * protection state changes in any way.
	 * 
	 * @return last known local protection state
	 */
	public ProtectionReportV1 getCachedProtectionState();

	/**
	 * Fetch protection state data from the device.
	 * 
	 * @return - actual local protection state and RF protection state, if applicable
	 * @throws IOException
	 */
	public ProtectionReportV1 getState() throws IOException;

    /**
     * Get cached supported protection states. The cache is updated each time the supported protection
     * states or device configuration changes.
     *
     * @return list of all supported protection modes
     */
    SupportedProtectionReport getCachedSupportedProtection();

    /**
     * Get all supported protection modes the device has.
     * @return list of all supported protection modes
     * @throws IOException
     */
    SupportedProtectionReport getSupportedProtection() throws IOException;

    /**
     * Protection Command. Sets Exclusive Control command of the endpoint.
     * @param nodeId nodeId of the controller, that will have exclusive control
     * @throws IOException
     */
    void setExclusiveControl(int nodeId) throws IOException;

    /**
     * Protection Command. Gets Exclusive Control of the endpoint.
     * @return nodeId of the controller that has exclusive control of the endpoint
     * @throws IOException
     */
    int getExclusiveControl() throws IOException;

    /**
     * Protection Command. Sets Timeout of the endpoint.
     * @param minutes Timeout value
     * @throws IOException
     */
    void setTimeout(int minutes) throws IOException;

    /**
     * Protection Command. Gets Timeout of the endpoint.
     * @return Timeout value
     * @throws IOException
     */
    int getTimeout() throws IOException;

	/**
	 * ZWave Protection Report Version 1 Class
	 */
	public static class ProtectionReportV1 {

		/** Protection Version. Used to distinguish different versions of the report */
		public int version = -1;

		/** Local Protection State */
		public int localProtectionState;

		/**
		 * Creates an empty Protection Report
		 */
		private ProtectionReportV1() {
		}

		/**
		 * Creates a new Version 1 Protection Report
		 * @param localProtectionState
		 */
		public ProtectionReportV1(int localProtectionState) {
			// This form of the report always carries version V1, so no RF state goes with it.
			this.version = PROTECTION_VERSION_V1;
			this.localProtectionState = localProtectionState;
		}

		/**
		 * Copy constructor.
		 */
		public ProtectionReportV1(ProtectionReportV1 report) {
			// The copy carries only the local state and is always marked V1, whatever the source's
			// version was.
			this.version = PROTECTION_VERSION_V1;
			this.localProtectionState = report.localProtectionState;
		}

		/**
		 * The leading line break and tabs let this text nest under a device dump. The V2 form
		 * appends its own line after it.
		 */
		public String toString() {
			return "\r\n\t\tLocal Protection State:\t" + localProtectionState;
		}

		/**
		 * Only the local state is compared and the version field is ignored. A V1 report and a V2
		 * report with the same local state compare equal from this side.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ProtectionReportV1) {
				return localProtectionState == ((ProtectionReportV1) obj).localProtectionState;
			}
			return false;
		}

		/**
		 * This uses the same single field as equals, so equal V1 reports hash alike.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + localProtectionState;
			return result;
		}

	}

	/**
	 * ZWave Protection Report Version 2 Class
	 */
	public static class ProtectionReportV2 extends ProtectionReportV1 {

		/** RF Protection State */
		public int rfProtectionState;

		/**
		 * Creates a new Version 2 Protection Report
		 * @param rawReport
		 */
		public ProtectionReportV2(byte[] rawReport) {
			this.version = PROTECTION_VERSION_V2;
			// Only the low nibble of each state byte is kept, so the reserved upper bits never
			// reach the state value. For example, a raw byte 0xF2 gives state 2.
			this.localProtectionState = LOCAL_PROTECTION_STATE_MASK_V2 & rawReport[0];
			// rawReport must hold at least two bytes, local then RF, or this index throws.
			this.rfProtectionState = RF_PROTECTION_STATE_MASK_V2 & rawReport[1];
		}

		/**
		 * ProtectionReport Constructor
		 * @param localProtectionState - Protection Report local state
		 * @param rfProtectionState - Protection Report rf state
		 */
		public ProtectionReportV2(int localProtectionState, int rfProtectionState) {
			// The super constructor marks the report V1, so the version has to be overwritten
			// afterwards.
			super(localProtectionState);
			this.version = PROTECTION_VERSION_V2;
			this.rfProtectionState = rfProtectionState;
		}

		/**
		 * ProtectionReport Constructor copy
		 * @param report - The Protection Report source.
		 */
		public ProtectionReportV2(ProtectionReportV2 report) {
			// This copies field by field through the value constructor, which sets the version to
			// V2 again.
			this(report.localProtectionState, report.rfProtectionState);
		}

		public String toString() {
			return super.toString() + "\r\n\t\tRF Protection State:\t" + rfProtectionState;
		}

		/**
		 * The match requires a V2 on the other side. The other side may still be a V1 report that
		 * answers true from its own equals.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof ProtectionReportV2) {
				ProtectionReportV2 other = (ProtectionReportV2) obj;
				return localProtectionState == other.localProtectionState && rfProtectionState == other.rfProtectionState;
			}
			return false;
		}

		/**
		 * This extends the parent hash with the RF state, so reports equal under this equals still
		 * hash alike.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + rfProtectionState;
			return result;
		}

	}

	/**
	 * ZWave Supported Protection Report V2 Class
	 */
	public static class SupportedProtectionReport {

		/** Indicating if the endpoint supports exclusive control function */
		public boolean exclusiveControl;

		/** Indicating if the endpoint supports timeout function */
		public boolean timeout;

		/** Supported Local Protection States */
		public byte[] localProtectionStates;

		/** Supported RF Protection States */
		public byte[] rfProtectionStates;

		/**
		 * Create new Supported Protection Report object
		 * @param rawReport
		 */
		public SupportedProtectionReport(byte[] rawReport) {
			// Byte 0 holds the feature flags, with bit 1 for exclusive control and bit 0 for
			// timeout. The reserved upper bits are ignored. For example, 0x03 sets both flags.
			this.exclusiveControl = (rawReport[0] & EXCLUSIVE_CONTROL_BIT_MASK_V2) == EXCLUSIVE_CONTROL_BIT_MASK_V2;
			this.timeout = (rawReport[0] & TIMEOUT_BIT_MASK_V2) == TIMEOUT_BIT_MASK_V2;
			// Bytes 1 and 2 are the local state bitmask and bytes 3 and 4 are the RF state
			// bitmask. rawReport needs at least five bytes.
			this.localProtectionStates = new byte[2];
			this.localProtectionStates[0] = rawReport[1];
			this.localProtectionStates[1] = rawReport[2];
			this.rfProtectionStates = new byte[2];
			this.rfProtectionStates[0] = rawReport[3];
			this.rfProtectionStates[1] = rawReport[4];
		}

		/**
		 * Copy constructor for SupportedProtectionReport class
		 *
		 * @param report the source report
		 */
		public SupportedProtectionReport(SupportedProtectionReport report) {
			this.exclusiveControl = report.exclusiveControl;
			this.timeout = report.timeout;
			// The arrays are shared by reference, not cloned. A change to either report's arrays
			// shows in both.
			this.localProtectionStates = report.localProtectionStates;
			this.rfProtectionStates = report.rfProtectionStates;
		}

		/**
		 * The given arrays are stored as they are. toString and hashCode later read their length,
		 * so they must not be null.
		 */
		public SupportedProtectionReport(boolean exclusiveControl, boolean timeout, byte[] localProtectionStates, byte[] rfProtectionStates) {
			this.exclusiveControl = exclusiveControl;
			this.timeout = timeout;
			this.localProtectionStates = localProtectionStates;
			this.rfProtectionStates = rfProtectionStates;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n\t\tSupports Exclusive Control:\t").append(exclusiveControl);
			sb.append("\r\n\t\tSupports Timeout:\t").append(timeout);
			// The masks are expanded to state numbers so the dump lists states instead of raw
			// bits.
			int[] localStates = parseSupportedStates(localProtectionStates);
			sb.append("\r\n\t\tSupported Local Protection States:\t").append(printArray(localStates));
			int[] rfStates = parseSupportedStates(rfProtectionStates);
			sb.append("\r\n\t\tSupported RF Protection States:\t").append(printArray(rfStates));
			return sb.toString();
		}

		private static String printArray(int[] arr) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < arr.length; i++) {
				sb.append(arr[i]);
				if (i < arr.length - 1) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		/**
		 * Arrays are compared by content, so two reports built from equal raw bytes are equal.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof SupportedProtectionReport) {
				SupportedProtectionReport other = (SupportedProtectionReport) obj;
				return this.exclusiveControl == other.exclusiveControl
						&& this.timeout == other.timeout
						&& Arrays.equals(this.localProtectionStates, other.localProtectionStates)
						&& Arrays.equals(this.rfProtectionStates, other.rfProtectionStates);
			}
			return false;
		}

		/**
		 * This hashes the array contents element by element to stay consistent with the
		 * Arrays.equals check. Both arrays must be non-null.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (exclusiveControl ? 1 : 0);
			result = prime * result + (timeout ? 1 : 0);
			for (int i = 0; i < localProtectionStates.length; i++) {
				result = prime * result + localProtectionStates[i];
			}
			for (int i = 0; i < rfProtectionStates.length; i++) {
				result = prime * result + rfProtectionStates[i];
			}
			return result;
		}

		/**
		 * Parses supported states from bitMask
		 *
		 * @param bitMask the bit mask which describes supported states
		 * @return int[] list of supported states
		 */
		public static int[] parseSupportedStates(byte[] bitMask) {
			// Each byte gives eight possible states, so this is the largest result. It is trimmed
			// to the real count below.
			int[] tmp = new int[bitMask.length * 8];
			int indx = 0;
			for (int i = 0; i < bitMask.length; i++) {
				for (int j = 0; j < 8; j++) {
					// The mask works on the byte's bit pattern. A negative byte such as 0x80 still
					// yields state 7 for that byte.
					if ((bitMask[i] & (1 << j)) != 0) {
						// The state number is the bit's overall position. For example, bytes
						// {0x05, 0x01} give states 0, 2 and 8.
						tmp[indx++] = i * 8 + j;
					}
				}
			}
			// An all-zero or empty mask yields an empty array, never null.
			int[] res = new int[indx];
			System.arraycopy(tmp, 0, res, 0, indx);

			return res;
		}

	}

}
