package com.welvera.domovea.automation.homestatus.enums;

/**
 * Type of the state of a homestatus
 *
 */
public enum HomeStatusState {
	/** The {@code HomeStatus} is disable **/
	DISABLE((byte) 0),
	/** The {@code HomeStatus} is enable **/
	ENABLE((byte) 1);

	/**
	 * Stored value is 0 for DISABLE and 1 for ENABLE.
	 */
	private byte state;
	
	HomeStatusState(byte state) {
		this.state = state;
	}
	
    /**
     * Return the byte corresponding to the state
     * 
     * @return the byte value
     */
    public byte getByte() {
        return state;
    }

    /**
     * Static constructor who create HomeStatusState from a byte
     *
     * @param type is the state in byte form
     *
     * @return HomeStatusState
     */
    public static HomeStatusState fromByte(byte type) {
        // Never returns null: any byte other than 1, including out-of-range values, maps to
        // DISABLE, so fromByte(getByte()) round-trips both constants.
        HomeStatusState enumType = null;
        switch(type) {
        	case 1:
        		enumType = ENABLE;
        		break;
        	case 0:
        	default:
        		enumType = DISABLE;
        		break;
        }
        return enumType;
    }
}
