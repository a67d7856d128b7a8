package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * <p>
 * ProtectionV2State is a representation of protection state.
 * </p>
 * 
 *
 */
@Version("1.0.0")
public final class ProtectionV2State {
	
	/** State of the local protection is unprotected.*/
	public static final int LOCAL_PROTECTION_STATE_UNPROTECTED = 0x00;
	
	/** State of the local protection is protection by sequence.*/
	public static final int LOCAL_PROTECTION_STATE_PROTECTION_BY_SEQUENCE = 0x01;
	
	/** State of the local protection is no operation possible.*/
	public static final int LOCAL_PROTECTION_STATE_NO_OPERATION_POSSIBLE = 0x02;
	
	/** State of the RF protection is unprotected.*/
	public static final int RF_PROTECTION_STATE_UNPROTECTED = 0x00;
	
	/** State of the RF protection is no RF control.*/
	public static final int RF_PROTECTION_STATE_NO_RF_CONTROL = 0x01;
	
	/** State of the RF protection is no RF response.*/
	public static final int RF_PROTECTION_STATE_NO_RF_RESPONSE = 0x02;

	
	/** Local protection.*/
	private final int local;
	
	/** RF protection.*/
	private final int rf;

	
	/**
	 * Constructs ProtectionV2State.
	 * @param local state
	 * @param rf state
	 */
	@Constructor( { "local", "rf" })
	public ProtectionV2State(final int local, final int rf) {
		// Both values are stored unvalidated. The local and RF constants share the numbers 0x00 to
		// 0x02, so a value alone does not show which kind it is.
		this.local = local;
		this.rf = rf;
	}
	
	/**
	 * Returns local protection state.
	 * 
	 * @return local state
	 */
	@Description("The local protection state of the device.")
	public int getLocal() {
		return local;
	}

	/**
	 * Returns RF protection state.
	 * 
	 * @return RF state
	 */
	@Getter("rf")
	@Description("The RF protection state of the device.")
	public int getRF() {
		return rf;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// local is mixed in before rf, so swapped values such as (1,2) and (2,1) hash differently:
		// 1024 versus 1054.
		result = prime * result + local;
		result = prime * result + rf;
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
		if (!(obj instanceof ProtectionV2State)) {
			return false;
		}
		ProtectionV2State other = (ProtectionV2State) obj;
		if (local != other.local) {
			return false;
		}
		if (rf != other.rf) {
			return false;
		}
		return true;
	}
	
}
