/*
 * Stand-in for part of the javax.comm API (Java Communications API), which no registry serves. Only the
 * members that the project's own javax.comm wrappers (004_javax) and drivers use are declared.
 */
package javax.comm;

import java.util.EventObject;

/**
 * A change on a serial port, with the old and new value of the changed line or state.
 */
public class SerialPortEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int DATA_AVAILABLE = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS = 3;
	public static final int DSR = 4;
	public static final int RI = 5;
	public static final int CD = 6;
	public static final int OE = 7;
	public static final int PE = 8;
	public static final int FE = 9;
	public static final int BI = 10;

	private final int eventType;
	private final boolean oldValue;
	private final boolean newValue;

	public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
		super(source);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType() {
		return eventType;
	}

	public boolean getOldValue() {
		return oldValue;
	}

	public boolean getNewValue() {
		return newValue;
	}
}
