package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * DoorLockLogRecord represents a single door lock log facility entry.
 * 
 *
 */
@Version("1.0.0")
public final class DoorLockLogRecord {


    /** Record state - empty */
    public static final int RECORD_STATE_EMPTY = 0x00;

    /** Record state - legal data */
    public static final int RECORD_STATE_LEGAL_DATA = 0x01;

    /** Event type - lock command; keypad access code verified lock command */
    public static final int LOCK_COMMAND_KEYPAD_ACCESS_CODE_VERIFIED_LOCK_COMMAND = 0x01;

    /** Event type - unlock command; keypad access code verified unlock command */
    public static final int UNLOCK_COMMAND_KEYPAD_ACCESS_CODE_VERIFIED_UNLOCK_COMMAND = 0x02;

    /** Event type - lock command; keypad lock button pressed */
    public static final int LOCK_COMMAND_KEYPAD_LOCK_BUTTON_PRESSED = 0x03;

    /** Event type - unlock command; keypad unlock button pressed */
    public static final int UNLOCK_COMMAND_KEYPAD_UNLOCK_BUTTON_PRESSED = 0x04;

    /** Event type - lock command; keypad access code out of schedule */
    public static final int LOCK_COMMAND_KEYPAD_ACCESS_CODE_OUT_OF_SCHEDULE = 0x05;

    /** Event type - unlock command; keypad access code out of schedule */
    public static final int UNLOCK_COMMAND_KEYPAD_ACCESS_CODE_OUT_OF_SCHEDULE = 0x06;

    /** Keypad illegal access code entered */
    public static final int KEYPAD_ILLEGAL_ACCESS_CODE_ENTERED = 0x07;

    /** Event type - key or latch operation; locked manual (1) */
    public static final int KEY_OR_LATCH_OPERATION_LOCKED_MANUAL_1 = 0x08;

    /** Event type - key or latch operation; unlocked manual (1) */
    public static final int KEY_OR_LATCH_OPERATION_UNLOCKED_MANUAL_1 = 0x09;

    /** Event type - auto lock operation */
    public static final int AUTO_LOCK_OPERATION = 0x0a;

    /** Event type - auto unlock operation */
    public static final int AUTO_UNLOCK_OPERATION = 0x0b;

    /** Event type - lock command; ZWave access code verified lock command */
    public static final int LOCK_COMMAND_ZWAVE_ACCESS_CODE_VERIFIED = 0x0c;

    /** Event type - unlock command; ZWave access code verified unlock command */
    public static final int UNLOCK_COMMAND_ZWAVE_ACCESS_CODE_VERIFIED = 0x0d;

    /** Event type - lock command; Z-Wave command */
    public static final int LOCK_COMMAND_ZWAVE = 0x0e;

    /** Event type - unlock command; ZWave command */
    public static final int UNLOCK_COMMAND_ZWAVE = 0x0f;

    /** Event type - lock command; ZWave access code out of schedule */
    public static final int LOCK_COMMAND_ZWAVE_ACCESS_CODE_OUT_OF_SCHEDULE = 0x10;

    /** Event type - unlock command; ZWave access code out of schedule */
    public static final int UNLOCK_COMMAND_ZWAVE_ACCESS_CODE_OUT_OF_SCHEDULE = 0x11;

    /** ZWave illegal access code entered */
    public static final int ZWAVE_ILLEGAL_ACCESS_CODE_ENTERED = 0x12;

    /** Event type - key or latch operation; locked manual (2) */
    public static final int KEY_OR_LATCH_OPERATION_LOCKED_MANUAL_2 = 0x13;

    /** Event type - key or latch operation; unlocked manual (2) */
    public static final int KEY_OR_LATCH_OPERATION_UNLOCKED_MANUAL_2 = 0x14;

    /** Lock secured */
    public static final int LOCK_SECURED = 0x15;

    /** Lock unsecured */
    public static final int LOCK_UNSECURED = 0x16;

    /** User code added */
    public static final int USER_CODE_ADDED = 0x17;

    /** User code deleted */
    public static final int USER_CODE_DELETED = 0x18;

    /** All user codes deleted */
    public static final int ALL_USER_CODES_DELETED = 0x19;

    /** Master code changed */
    public static final int MASTER_CODE_CHANGED = 0x1a;

    /** User code changed */
    public static final int USER_CODE_CHANGED = 0x1b;

    /** Lock reset */
    public static final int LOCK_RESET = 0x1c;

    /** Configuration changed */
    public static final int CONFIGURATION_CHANGED = 0x1d;

    /** Low battery */
    public static final int LOW_BATTERY = 0x1e;

    /** New battery installed */
    public static final int NEW_BATTERY_INSTALLED = 0x1f;

    /** The number of the door lock record */
    private final int number;

    /** The status of the door lock record */
    private final int status;

    /** The event type of the door lock log record */
    private final int eventType;

    /** The date time of the log record */
    private final DateTime dateTime;

    /** The user associated with the log record */
    private final User user;

    /**
     * Constructs a DoorLockLogRecord.
     *
     * @param number the number of the door lock record
     * @param status the status of the door lock record
     * @param eventType the event type of the log record
     * @param dateTime the date time associated with the record
     * @param user the user associated with the log record
     */
    @Constructor({"number", "status", "eventType", "dateTime", "user"})
    public DoorLockLogRecord(int number, int status, int eventType, DateTime dateTime, User user) {
        // No field is checked; any number, status and event type is accepted, including values
        // outside the constants above, and dateTime or user may be null.
        this.number = number;
        // Status is expected to be RECORD_STATE_EMPTY or RECORD_STATE_LEGAL_DATA, though this is
        // not enforced.
        this.status = status;
        // Event type is expected to be one of the constants 0x01 to 0x1f above.
        this.eventType = eventType;
        this.dateTime = dateTime;
        this.user = user;
    }

    /**
     * Returns the number of the door lock record.
     *
     * @return the number of the door lock record
     */
    @Description("The number of the door lock record.")
    public int getNumber() {
        return number;
    }

    /**
     * Returns the status of the door lock record.
     *
     * @return the status of the door lock record
     */
    @Description("The status of the door lock record.")
    public int getStatus() {
        return status;
    }

    /**
     * Returns the event type of the door lock record.
     *
     * @return the event type
     */
    @Description("The event type of the door lock record.")
    public int getEventType() {
        return eventType;
    }

    /**
     * Returns the date time of the log record.
     *
     * @return the date time
     */
    @Description("The date time of the log record.")
    public DateTime getDateTime() {
        return dateTime;
    }

    /**
     * Returns the user associated with the log record.
     *
     * @return the user
     */
    @Description("The user associated with the log record.")
    public User getUser() {
        return user;
    }

    /* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DoorLockLogRecord)) {
            return false;
        }

        DoorLockLogRecord that = (DoorLockLogRecord) o;

        if (number != that.number) {
            return false;
        }
        if (status != that.status) {
            return false;
        }
        if (eventType != that.eventType) {
            return false;
        }
        // Null dateTime values are equal to each other and unequal to any non-null value; the same
        // rule applies to user below.
        if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) {
            return false;
        }
        return user != null ? user.equals(that.user) : that.user == null;

    }

    /* (non-Javadoc)
	 * @see Object#hashCode()
	 */
    @Override
    public int hashCode() {
        // Fields are mixed in the same order equals compares them, with null objects contributing
        // 0.
        int result = number;
        result = 31 * result + status;
        result = 31 * result + eventType;
        result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }
}
