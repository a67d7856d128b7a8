package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.PowerLevel;

/**
 * <p>
 * PowerLevelValue class represents the power level and supportive value.
 * </p>
 * 
 *
 */
@Version("1.0.0")
public final class PowerLevelValue {
	
	/** The current power level value in effect on the node. */
	private final PowerLevel.Level powerLevel;
	
	/** The time in seconds the node has back at Power level
	 * before resetting to normalPower level.
	 */
	private final long timeout;

	/**
	 * Constructs PowerLevelValue.
	 * 
	 * @param powerLevel power level
	 * @param timeout time
	 */
	@Constructor( { "powerLevel", "timeout" })
	public PowerLevelValue(final PowerLevel.Level powerLevel, final long timeout) {
		// powerLevel may be null, and the timeout is not range checked.
		this.powerLevel = powerLevel;
		this.timeout = timeout;
	}

	/**
	 * Returns power level.
	 * 
	 * @return powerLevel
	 */
	@Description("The current power level value in effect on the node.")
	public PowerLevel.Level getPowerLevel() {
		return powerLevel;
	}
	
	/**
	 * Returns time.
	 * 
	 * @return timeout
	 */
	@Description("The time in seconds the node has back at Power level" 
				+ " before resetting to 'normalPower' level.")
	public long getTimeout() {
		return timeout;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((powerLevel == null) ? 0 : powerLevel.hashCode());
		// Both halves of the 64-bit timeout feed the hash, so timeouts above the int range are not
		// simply truncated.
		result = prime * result + (int) (timeout ^ (timeout >>> 32));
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
		if (!(obj instanceof PowerLevelValue)) {
			return false;
		}
		PowerLevelValue other = (PowerLevelValue) obj;
		// Reference comparison is used, which relies on PowerLevel.Level values being unique
		// instances.
		if (powerLevel != other.powerLevel) {
			return false;
		}
		if (timeout != other.timeout) {
			return false;
		}
		return true;
	}
	
}
