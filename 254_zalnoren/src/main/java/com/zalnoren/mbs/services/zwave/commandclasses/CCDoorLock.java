package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Door Lock Command Class commands.
 */
@ProviderType
public interface CCDoorLock extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static int COMMAND_CLASS_DOOR_LOCK = 0x62;

public static final int VERSION = 0x01;

public static final int OPERATION_SET = 0x01;
public static final int OPERATION_GET = 0x02;
public static final int OPERATION_REPORT = 0x03;

public static final int CONFIGURATION_SET = 0x04;
public static final int CONFIGURATION_GET = 0x05;
public static final int CONFIGURATION_REPORT = 0x06;

/**
 * Door secured state.
 */
public static final int DOOR_UNSECURED = 0x00;
public static final int DOOR_UNSECURED_WITH_TIMEOUT = 0x01;
public static final int DOOR_UNSECURED_FOR_INSIDE_DOOR_HANDLES = 0x10;
public static final int DOOR_UNSECURED_FOR_INSIDE_DOOR_HANDLES_WITH_TIMEOUT = 0x11;
public static final int DOOR_UNSECURED_FOR_OUTSIDE_DOOR_HANDLES = 0x20;
public static final int DOOR_UNSECURED_FOR_OUTSIDE_DOOR_HANDLES_WITH_TIMEOUT = 0x21;
/**
 * Fully secured; the unsecured modes use the low nibble for the timeout flag and the high nibble
 * for which handles are released.
 */
public static final int DOOR_SECURED = 0xFF;
public static final int DOOR_STATE_UNKNOWN = 0xFE;

/**
 * Marks timeout minutes or seconds that the device does not support; toString omits both timeout
 * fields when either equals it.
 */
public static final int NOT_SUPPORTED_TIMEOUT = 0xFE;

//@{
/**
 * Operation type constants.
 */
public static final int CONSTANT_OPERATION_TYPE = 0x01;
public static final int TIMED_OPERATION_TYPE = 0x02;
//@}

//@{
/**
 * Handles constants.
 */
public static final int INSIDE_DOOR_HANDLES_MASK = 0x0F;
public static final int OUTSIDE_DOOR_HANDLES_MASK = 0xF0;
public static final int OUTSIDE_DOOR_HANDLES_SHIFT = 4;
public static final int INSIDE_DOOR_HANDLE_1_SHIFT = 0;
public static final int INSIDE_DOOR_HANDLE_2_SHIFT = 1;
public static final int INSIDE_DOOR_HANDLE_3_SHIFT = 2;
public static final int INSIDE_DOOR_HANDLE_4_SHIFT = 3;

public static final int OUTSIDE_DOOR_HANDLE_1_SHIFT = 4;
public static final int OUTSIDE_DOOR_HANDLE_2_SHIFT = 5;
public static final int OUTSIDE_DOOR_HANDLE_3_SHIFT = 6;
public static final int OUTSIDE_DOOR_HANDLE_4_SHIFT = 7;
//@}

/**
 * Lock configuration operation type.
 */
public static final int CONFIGURATION_CONSTANT_OPERATION = 0x01;
public static final int CONFIGURATION_TIMED_OPERATION = 0x02;

//@{
/**
 * Set the state of the door lock device.
 * @param mode
 * @throws IOException
 */
public void setState(int mode) throws IOException;

/**
 * Get the current state of the door lock device.
 * @return an object, containing the parsed result of the method call.
 * @throws IOException
 */
public StateReport getState() throws IOException;
//@}

/**
 * Configure the door lock device.
 *
 * @param operationType
 * @param OUTSIDEHandlesState OUTSIDE bitmask.
 * @param INSIDEHandlesState INSIDE bitmask.
 * @param lockTimeoutMinutes
 * @param lockTimeoutSeconds
 * @throws IOException
 */
public void setConfiguration(int operationType, int OUTSIDEHandlesState, int INSIDEHandlesState,
		int lockTimeoutMinutes, int lockTimeoutSeconds) throws IOException;

public ConfigurationReport getCachedConfiguration();

//@{
/**
 * Get the configuration of the door lock device.
 *
 * @return an object, containing the parsed result of the method call.
 * @throws IOException
 */
public ConfigurationReport getConfiguration() throws IOException;
//@}

/*****************************************************************
* Public classes                                            
*****************************************************************/

/**
 * Command parameter objects.
 **/

class ConfigurationReport {

	public int operationType;

	/**
	 * The Outside Door Handles mode is a bitmask bit mapping according to the following pattern:
	 * <pre>
	 * Bit 0 - Door Handle 1<br>
	 * Bit 1 - Door Handle 2<br>
	 * Bit 2 - Door Handle 3<br>
	 * Bit 3 - Door Handle 4
	 * </pre>
	 */
	public int outsideDoorHandlesState;

	/**
	 * The Inside Door Handles mode is a bitmask bit mapping according to the following pattern:
	 * <pre>
	 * Bit 0 - Door Handle 1<br>
	 * Bit 1 - Door Handle 2<br>
	 * Bit 2 - Door Handle 3<br>
	 * Bit 3 - Door Handle 4</br>
	 * </pre>
	 */
	public int insideDoorHandlesState;

	public int lockTimeoutMinutes;

	public int lockTimeoutSeconds;

	public ConfigurationReport() {}

	/**
	 * Requires at least four parameter bytes; a shorter array throws.
	 */
	public ConfigurationReport(byte[] parameters) {
        operationType = parameters[0] & 0xFF;
        // The high nibble of byte 1 holds the outside handles and the low nibble the inside
        // handles; 0x31 gives outside 3 and inside 1.
        outsideDoorHandlesState = (parameters[1] & 0xF0) >> 4;
        insideDoorHandlesState = parameters[1] & 0x0F;

        lockTimeoutMinutes = parameters[2] & 0xFF;
        lockTimeoutSeconds = parameters[3] & 0xFF;
	}

	/**
	 * Copies all fields; a null argument throws.
	 */
	public ConfigurationReport(ConfigurationReport other) {
		operationType = other.operationType;
		outsideDoorHandlesState = other.outsideDoorHandlesState;
		insideDoorHandlesState = other.insideDoorHandlesState;
		lockTimeoutMinutes = other.lockTimeoutMinutes;
		lockTimeoutSeconds = other.lockTimeoutSeconds;
	}

	@java.lang.Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
	    final String NLTT = "\r\n\t\t";
	    // Any value other than the timed type is shown as constant, including unexpected ones.
	    String operationTypeName = operationType == TIMED_OPERATION_TYPE ? "Timed" : "Constant";
		sb.append("Operation Type:").append("\t\t\t");
        sb.append(Util.toHexString(operationType)).append(operationTypeName);

        String outsideStateStr = Util.printBits(new byte[]{(byte)outsideDoorHandlesState});
        sb.append(NLTT).append("Outside Door Handles State:").append("\t");
        // Only the last four printed bits are kept, since the handle state fits in one nibble.
        sb.append(outsideStateStr.substring(4));

        String insideStateStr = Util.printBits(new byte[]{(byte)insideDoorHandlesState});
        sb.append(NLTT).append("Inside Door Handles State:").append("\t");
        sb.append(insideStateStr.substring(4));

        if (lockTimeoutMinutes != NOT_SUPPORTED_TIMEOUT && lockTimeoutSeconds != NOT_SUPPORTED_TIMEOUT) {
            sb.append(NLTT).append("Lock Timeout Minutes:").append("\t\t");
            sb.append(Integer.toString(lockTimeoutMinutes));

            sb.append(NLTT).append("Lock Timeout Seconds:").append("\t\t");
            sb.append(Integer.toString(lockTimeoutSeconds));
        }

		sb.append("\r\n");

		return sb.toString();
	}

}

class StateReport {

	public int doorLockMode;

	/**
	 * The Outside Door Handles mode is a bitmask bit mapping according to the following pattern:
	 * <pre>
	 * Bit 0 - Door Handle 1<br>
	 * Bit 1 - Door Handle 2<br>
	 * Bit 2 - Door Handle 3<br>
	 * Bit 3 - Door Handle 4
	 * </pre>
	 */
	public int outsideDoorHandlesMode;

	/**
	 * The Inside Door Handles mode is a bitmask bit mapping according to the following pattern:
	 * <pre>
	 * Bit 0 - Door Handle 1<br>
	 * Bit 1 - Door Handle 2<br>
	 * Bit 2 - Door Handle 3<br>
	 * Bit 3 - Door Handle 4</br>
	 * </pre>
	 */
	public int insideDoorHandlesMode;

	public int doorCondition;

	public boolean doorClosed;

	public boolean boltUnlocked;

	public boolean latchClosed;

	public int lockTimeoutMinutes;

	public int lockTimeoutSeconds;

	/**
	 * Requires at least five parameter bytes.
	 */
	public StateReport(byte[] parameters) {
        doorLockMode = parameters[0] & 0xFF;
        outsideDoorHandlesMode = (parameters[1] & 0xF0) >> 4;
        insideDoorHandlesMode = parameters[1] & 0x0F;

        // Read signed, but only the low three bits are tested below so the sign does not matter.
        doorCondition = parameters[2];
        // Bit 0 is door closed, bit 1 bolt unlocked, bit 2 latch closed; 0x05 means door and latch
        // closed with the bolt locked.
        doorClosed = ((doorCondition & 1) != 0);
        boltUnlocked = ((doorCondition & 2) != 0);
        latchClosed = ((doorCondition & 4) != 0);

        lockTimeoutMinutes = parameters[3] & 0xFF;
        lockTimeoutSeconds = parameters[4] & 0xFF;
	}

	@java.lang.Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
	    final String NLTT = "\r\n\t\t";
		sb.append("Door Lock Mode:").append("\t\t\t");
        sb.append(Util.toHexString(doorLockMode));

        String outsideModeStr = Util.printBits(new byte[]{(byte)outsideDoorHandlesMode});
        sb.append(NLTT).append("Outside Door Handles Mode:").append("\t");
        sb.append(outsideModeStr.substring(4));

        String insideModeStr = Util.printBits(new byte[]{(byte)insideDoorHandlesMode});
        sb.append(NLTT).append("Inside Door Handles Mode:").append("\t");
        sb.append(insideModeStr.substring(4));

        sb.append(NLTT).append("Door Closed:").append("\t\t\t");
        sb.append(doorClosed);

        sb.append(NLTT).append("Bolt Unlocked:").append("\t\t\t");
        sb.append(boltUnlocked);

        sb.append(NLTT).append("Latch Closed:").append("\t\t\t");
        sb.append(latchClosed);

        if (lockTimeoutMinutes != NOT_SUPPORTED_TIMEOUT && lockTimeoutSeconds != NOT_SUPPORTED_TIMEOUT) {
            sb.append(NLTT).append("Lock Timeout Minutes:").append("\t\t");
            sb.append(Integer.toString(lockTimeoutMinutes));

            sb.append(NLTT).append("Lock Timeout Seconds:").append("\t\t");
            sb.append(Integer.toString(lockTimeoutSeconds));
        }

		sb.append(NLTT);

		return sb.toString();
	}

}
}
