package com.welvera.domovea.devices.enums;

public enum DisplayModeEnum {

	/** Displays both : circle for the on/off index + energy consumption (Default) */
	BOTH(0),

	/** Displays only the index */
	ONLY_INDEX(1),

	/** Displays only the energy flow */
	ONLY_FLOW(2);

	private int		mode;

	private DisplayModeEnum(int pMode) {
		mode = pMode;
	}

	public int getMode() {
		return mode;
	}

	public boolean equalsMode(int pMode) {
		return mode == pMode;
	}

	public static DisplayModeEnum getModeFromInt(int pValue) {
		// Values that match no mode fall back to BOTH; for example, 7 gives BOTH.
		DisplayModeEnum result = BOTH;
        for(DisplayModeEnum val: DisplayModeEnum.values())
        {
            // comparison on the property value
        	if (val.mode == pValue)
            {
                result = val;
                break;
            }
        }
        return result;
	}

}
