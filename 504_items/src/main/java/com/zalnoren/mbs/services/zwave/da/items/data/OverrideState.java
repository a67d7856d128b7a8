package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * OverrideState represents the override state of the thermostat.
 * <p>The override state is composed of the following items:
 * <ul>
 * <li>type: the override type;
 * <li>state: the overriding state;
 * </ul>
 *
 */
@Version("1.0.0")
public final class OverrideState {

	/** The no override state */
	public static final int TYPE_NO_OVERRIDE = 0x00;
	
	/** The temporary override state */
	public static final int TYPE_TEMPORARY_OVERRIDE = 0x01;
	
	/** The permanent override state */
	public static final int TYPE_PERMANENT_OVERRIDE = 0x02; 
	
	/** The override type */
	private final int type;
	
	/** The current overriding state */
	private final byte state;
	
	/**
	 * Constructs an OverrideState.
	 * 
	 * @param type the override type
	 * @param state the overriding state
	 */
	@Constructor({"type","state"})
	public OverrideState(int type, byte state) {
		// The type is expected to be one of the TYPE_ constants but is not validated; state is a
		// signed byte.
		this.type = type;
		this.state = state;
	}
	
	/**
	 * Returns the override state.
	 * 
	 * @return the override state
	 */
	@Description("The override state.")
	public byte getState() {
		return state;
	}
	
	/**
	 * Returns the override type.
	 * 
	 * @return the override type
	 */
	@Description("The override type.")
	public int getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The signed byte widens with its sign, so a state of (byte)0xFF contributes -1 here.
		result = prime * result + state;
		result = prime * result + type;
		return result;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OverrideState)) {
			return false;
		}
		OverrideState other = (OverrideState) obj;
		if (state != other.state) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}
	
}
