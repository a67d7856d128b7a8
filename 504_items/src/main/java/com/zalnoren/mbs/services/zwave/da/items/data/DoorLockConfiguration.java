package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.DoorLock;

import java.util.Collections;
import java.util.Set;

/**
 * DoorLockConfiguration contains door lock configuration parameters.
 * <p>The configuration is composed of the following items:
 * <ul>
 * <li>operationType - the operation type of the door lock, 
 * i.e. constant or timed;
 * <li>enabledHandles - the set of enabled door lock handles;
 * <li>timeout - the timeout of the configuration.
 * </ul>
 *  
 *
 */
@Version("1.0.0")
public final class DoorLockConfiguration {

	/** Constant operation type constant. */
	public static final int OPERATION_TYPE_CONSTANT = 0x01;
	
	/** Constant operation type timed. */
	public static final int OPERATION_TYPE_TIMED = 0x02;
	
	/** The operation type of the configuration. */
	private final int operationType;
	
	/** The enabled handles of the configuration. */
	private final Set<DoorLock.Handle> enabledHandles;
	
	/** The timeout of the configuration. */
	private final long timeout;
	
	/**
	 * Constructs a DoorLockConfiguration.
	 * 
	 * @param operationType the operation type of the configuration
	 * @param enabledHandles the set of enabled handles of the configuration
	 * @param timeout the timeout of the configuration
	 * 
	 * @throws IllegalArgumentException if the enabled handles are <code>null</code>
	 */
	@Constructor({"operationType", "enabledHandles", "timeout"})
	public DoorLockConfiguration(int operationType, Set<DoorLock.Handle> enabledHandles, long timeout) {
		// Null is rejected so the unmodifiable view in getEnabledHandles never wraps null; an
		// empty set is the way to express that no handle is enabled.
		if (enabledHandles == null) {
			throw new IllegalArgumentException(
					"Invalid handles value. " +
					"Use empty set to disable all handles state. ");
		}
		this.operationType = operationType;
		// The caller's set is kept, not copied, so later changes to it show through this object
		// and alter its equals and hashCode.
		this.enabledHandles = enabledHandles;
		this.timeout = timeout;
	}

	/**
	 * Returns the operation type of the configuration.
	 * 
	 * @return the operation type of the configuration
	 */
	@Description("The operation type of the configuration.")
	public int getOperationType() {
		return operationType;
	}

	/**
	 * Returns the enabled handles of the configuration.
	 * 
	 * @return the enabled handles of the configuration.
	 */
	@Description("The enabled handles of the configuration.")
	public Set<DoorLock.Handle> getEnabledHandles() {
		// Callers get a read-only view; they cannot change the handles through it, but the set
		// passed to the constructor still can.
		return Collections.unmodifiableSet(enabledHandles);
	}

	/**
	 * Returns the timeout of the configuration.
	 * 
	 * @return the timeout of the configuration
	 */
	@Description("The timeout of the configuration.")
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
		
		if (!(o instanceof DoorLockConfiguration)) {
			return false;
		}
		
		DoorLockConfiguration that = (DoorLockConfiguration) o;

		if (operationType != that.operationType) {
			return false;
		}
		
		if (timeout != that.timeout) {
			return false;
		}
		
		// The null branch cannot be reached, since the constructor rejects a null set.
		return enabledHandles != null ? enabledHandles.equals(that.enabledHandles) : that.enabledHandles == null;

	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = operationType;
		result = 31 * result + (enabledHandles != null ? enabledHandles.hashCode() : 0);
		// The long timeout is folded into an int by XORing its upper and lower 32 bits, e.g.
		// 0x1_00000001 becomes 0.
		result = 31 * result + (int) (timeout ^ (timeout >>> 32));
		return result;
	}
	
}
