/*
 * Declares the Door Lock Logging command class: its command IDs, the field masks of a record
 * report, the event-type codes, and two calls that read the supported record count and fetch one
 * record by number. LoggingRecord turns the parameter bytes of a record report into public fields.
 * Its toString renders those fields as one readable line and rebuilds the timestamp through
 * Calendar.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.util.Calendar;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Door Lock Logging Command Class commands.
 */
@ProviderType
public interface CCDoorLockLogging extends ZWaveCommandClass {

public static final int COMMAND_CLASS_DOOR_LOCK_LOGGING = 0x4C;

/**
 * Command Class version.
 */
public static final int VERSION = 0x01;

/**
 * Command ID.
 */
public static final int RECORDS_SUPPORTED_GET = 0x01;
public static final int RECORDS_SUPPORTED_REPORT = 0x02;
public static final int RECORD_GET = 0x03;
public static final int RECORD_REPORT = 0x04;

/**
 * Hour and record status share one report byte: the low five bits are the hour and the top three
 * bits are the status. For example, 0x2E gives hour 0x0E = 14 and status (0x20 >> 5) = 1.
 */
public static final int RECORD_HOUR_LOCAL_TIME_MASK = 0x1F;
public static final int RECORD_STATUS_MASK = 0xE0;
public static final int RECORD_STATUS_SHIFT = 5;

/**
 * toString compares only against the empty state, so any nonzero status is printed as legal data.
 */
public static final int RECORD_STATE_EMPTY = 0x00;
public static final int RECORD_STATE_LEGAL_DATA = 0x01;

//@{ Event Type constants
public static final int LOCK_COMMAND_KEYPAD_ACCESS_CODE_VERIFIED_LOCK_COMMAND = 0x01;
public static final int UNLOCK_COMMAND_KEYPAD_ACCESS_CODE_VERIFIED_UNLOCK_COMMAND = 0x02;
public static final int LOCK_COMMAND_KEYPAD_LOCK_BUTTON_PRESSED = 0x03;
public static final int UNLOCK_COMMAND_KEYPAD_UNLOCK_BUTTON_PRESSED = 0x04;
public static final int LOCK_COMMAND_KEYPAD_ACCESS_CODE_OUT_OF_SCHEDULE = 0x05;
public static final int UNLOCK_COMMAND_KEYPAD_ACCESS_CODE_OUT_OF_SCHEDULE = 0x06;
public static final int KEYPAD_ILLEGAL_ACCESS_CODE_ENTERED = 0x07;
public static final int KEY_OR_LATCH_OPERATION_LOCKED_MANUAL_1 = 0x08;
public static final int KEY_OR_LATCH_OPERATION_UNLOCKED_MANUAL_1 = 0x09;
public static final int AUTO_LOCK_OPERATION = 0x0A;
public static final int AUTO_UNLOCK_OPERATION = 0x0B;
public static final int LOCK_COMMAND_ZWAVE_ACCESS_CODE_VERIFIED = 0x0C;
public static final int UNLOCK_COMMAND_ZWAVE_ACCESS_CODE_VERIFIED = 0x0D;
public static final int LOCK_COMMAND_ZWAVE = 0x0E;
public static final int UNLOCK_COMMAND_ZWAVE = 0x0F;
public static final int LOCK_COMMAND_ZWAVE_ACCESS_CODE_OUT_OF_SCHEDULE = 0x10;
public static final int UNLOCK_COMMAND_ZWAVE_ACCESS_CODE_OUT_OF_SCHEDULE = 0x11;
public static final int ZWAVE_ILLEGAL_ACCESS_CODE_ENTERED = 0x12;
public static final int KEY_OR_LATCH_OPERATION_LOCKED_MANUAL_2 = 0x13;
public static final int KEY_OR_LATCH_OPERATION_UNLOCKED_MANUAL_2 = 0x14;
public static final int LOCK_SECURED = 0x15;
public static final int LOCK_UNSECURED = 0x16;
public static final int USER_CODE_ADDED = 0x17;
public static final int USER_CODE_DELETED = 0x18;
public static final int ALL_USER_CODES_DELETED = 0x19;
public static final int MASTER_CODE_CHANGED = 0x1A;
public static final int USER_CODE_CHANGED = 0x1B;
public static final int LOCK_RESET = 0x1C;
public static final int CONFIGURATION_CHANGED = 0x1D;
public static final int LOW_BATTERY = 0x1E;
public static final int NEW_BATTERY_INSTALLED = 0x1F;
//@}

/**
 * Get the number of supported records.
 * @return
 * @throws IOException
 */
public int getSupportedRecordsNumber() throws IOException;

/**
 * Get record by number
 * @param recordNumber
 * @return
 * @throws IOException
 */
public LoggingRecord getLoggingRecord(int recordNumber) throws IOException;

/*****************************************************************
* Public classes                                            
*****************************************************************/

/**
 * Command parameter objects.
 **/

class LoggingRecord {

	public int recordNumber;

	public int recordStatus;

	public int eventType;

	/**
	 * Lock User Identifier or Lock User Code Report User ID Status indicator.
	 */
	public int userId;

	public String userCode;

	public int year;
	public int month;
	public int day;
	public int localHour;
	public int localMinutes;
	public int localSeconds;

	public byte[] userCodeAsBytes;

	/**
	 * Reads fixed offsets 0 to 10, so the array must hold at least 11 bytes. After that come the
	 * user code bytes, whose count is given at offset 10.
	 */
	public LoggingRecord(byte[] parameters) {
        recordNumber = parameters[0] & 0xFF;

        // The year is two bytes, high byte first. For example, 0x01 then 0x02 gives 258.
        year = (parameters[1] & 0xFF) << 8;
        year |= (parameters[2] & 0xFF);
        month = parameters[3] & 0xFF;
        day = parameters[4] & 0xFF;

        localHour = parameters[5] & RECORD_HOUR_LOCAL_TIME_MASK;
        recordStatus = (parameters[5] & RECORD_STATUS_MASK) >> RECORD_STATUS_SHIFT;

        localMinutes = parameters[6] & 0xFF;
        localSeconds = parameters[7] & 0xFF;

        eventType = parameters[8] & 0xFF;
        userId = parameters[9] & 0xFF;

        // The loop stops at whichever comes first, this length or the end of the array. If the
        // array is short, the tail of userCodeAsBytes stays zero and userCode holds only the bytes
        // that are present.
        final int ucLength = parameters[10] & 0xFF;

        userCodeAsBytes = new byte[ucLength];
        StringBuffer sb = new StringBuffer();
        for (int i = 11, len = i + ucLength; i < len && i < parameters.length; i++) {
        	userCodeAsBytes[i - 11] = parameters[i];
        	// Each byte becomes the char with the same unsigned value, 0 to 255, with no charset
        	// decoding.
        	sb.append((char)(parameters[i] & 0xFF));
        }
        // A zero-length code leaves userCode null, which toString uses to fall back to printing
        // the numeric userId.
        userCode = sb.length() == 0 ? null : sb.toString();
	}

	@java.lang.Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
        sb.append("Record Number: ").append(recordNumber);

        final String state = recordStatus == RECORD_STATE_EMPTY ? "empty" : "legal data";
        sb.append(", Record State: ").append(state);

        final String user = userCode == null ? userId + "" : userCode;
        sb.append(", User: ").append(user);

        sb.append(", Event Type: ").append(eventType);

        // Calendar.getInstance uses the default time zone, so the printed time reflects the host
        // zone rather than anything in the record.
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based
        cal.set(year, month - 1, day, localHour, localMinutes, localSeconds);
        sb.append(", Local Time: ").append(cal.getTime());

		return sb.toString();
	}

}
}
