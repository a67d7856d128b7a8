package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.DoorLock;

import java.util.Collections;
import java.util.Set;

/**
 * DoorLockState represents the current state of the door lock.
 * 
 *
 */
@Version("1.0.0")
public final class DoorLockState {

	/** The door lock mode. */
	private final int mode;
	
	/** The door lock condition. */
	private final int condition;
	
	/** The enabled door lock handles. */
	private final Set<DoorLock.Handle> enabledHandles;
	
	/** The timeout of the lock. */
	private final long timeout;
	
	/**
	 * Constructs a DoorLockState.
	 * 
	 * @param mode the door lock mode
	 * @param condition door lock condition
	 * @param enabledHandles enabled door lock handles
	 * @param timeout the timeout
	 */
	@Constructor({"mode", "condition", "enabledHandles", "timeout"})
	public DoorLockState(
			int mode, 
			int condition, 
			Set<DoorLock.Handle> enabledHandles, 
			long timeout) {
		this.mode = mode;
		this.condition = condition;
		// Unlike DoorLockConfiguration, null is accepted here, and getEnabledHandles will then
		// throw a NullPointerException from Collections.unmodifiableSet; the set is also kept
		// without a copy.
		this.enabledHandles = enabledHandles;
		this.timeout = timeout;
	}
	
	/**
	 * Returns the door lock mode.
	 * 
	 * @return the mode
	 */
	@Description("The door lock mode.")
	public int getMode() {
		return mode;
	}
	
	/**
	 * Returns the door lock condition.
	 * 
	 * @return the condition
	 */
	@Description("The door lock condition.")
	public int getCondition() {
		return condition;
	}
	
	/**
	 * Returns the enabled door lock handles.
	 * 
	 * @return the handles
	 */
	@Description("The set of all enabled door lock handles.")
	public Set<DoorLock.Handle> getEnabledHandles() {
		// Read-only view over the caller's set, so changes to the original set still show through.
		return Collections.unmodifiableSet(enabledHandles);
	}
	
	/**
	 * Returns the timeout of current state.
	 * 
	 * @return the timeout
	 */
	@Description("The timeout of the current state.")
	public long getTimeout() {
		return timeout;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (!(o instanceof DoorLockState)) {
			return false;
		}
		
		DoorLockState that = (DoorLockState) o;

		if (mode != that.mode) {
			return false;
		}
		
		if (condition != that.condition) {
			return false;
		}
		
		if (timeout != that.timeout) {
			return false;
		}
		
		// Two states with null handle sets compare equal.
		return enabledHandles != null ? enabledHandles.equals(that.enabledHandles) : that.enabledHandles == null;

	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = mode;
		result = 31 * result + condition;
		result = 31 * result + (enabledHandles != null ? enabledHandles.hashCode() : 0);
		result = 31 * result + (int) (timeout ^ (timeout >>> 32));
		return result;
	}
	
}
