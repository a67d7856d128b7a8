package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * <p>
 * SwitchPoint class represents the switch point
 * time and supportive information.
 * </p>
 * 
 *
 */
@Version("1.0.0")
public final class SwitchPoint {
	
	/** The switch point time. */
	private final Time time;
	
	/** The value of the switch point . */
	private final byte value;

	/**
	 * Constructs SwitchPoint.
	 * @param time switch point time
	 * @param value switch point value
	 */
	@Constructor( { "time", "value" })
	public SwitchPoint(Time time, byte value) {
		// A null time is accepted, and equals and hashCode handle it. value is a signed byte.
		this.time = time;
		this.value = value;
	}

	/**
	 * Returns switch point time
	 * 
	 * @return time
	 */
	@Description("The switch point time.")
	public Time getTime() {
		return time;
	}

	/**
	 * Returns value of the switch point
	 * 
	 * @return value
	 */
	@Description("The switch point value.")
	public byte getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((time == null) ? 0 : time.hashCode());
		// The byte widens with its sign, so (byte)0x80 contributes -128.
		result = prime * result + value;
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
		if (!(obj instanceof SwitchPoint)) {
			return false;
		}
		SwitchPoint other = (SwitchPoint) obj;
		// Two switch points with null times are equal when their values match.
		if (time == null) {
			if (other.time != null) {
				return false;
			}
		} else if (!time.equals(other.time)) {
			return false;
		}
		if (value != other.value) {
			return false;
		}
		return true;
	}
	
}
