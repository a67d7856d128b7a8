/*
 * Stand-in for part of the javax.comm API (Java Communications API), which no registry serves. Only the
 * members that the project's own javax.comm wrappers (004_javax) and drivers use are declared.
 */
package javax.comm;

import java.util.EventObject;

/**
 * A change on a parallel port, with the old and new value of the changed state.
 */
public class ParallelPortEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int PAR_EV_ERROR = 1;
	public static final int PAR_EV_BUFFER = 2;

	private final int eventType;
	private final boolean oldValue;
	private final boolean newValue;

	public ParallelPortEvent(ParallelPort source, int eventType, boolean oldValue, boolean newValue) {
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
