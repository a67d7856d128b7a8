/*
 * Base appliance contract that reports a numeric state code and the names of the operations
 * currently permitted.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface WhiteGoodAppliance {

	/**
	 * Codes 0x00 to 0x0F form one range from 0 to 15, 0x27 lies outside it and is deprecated, and
	 * 0x90 and 0x91 form a separate range.
	 */
	static final int STATE_UNKNOWN                  = 0x00;

	static final int STATE_OFF                      = 0x01;

	static final int STATE_STANDBY                  = 0x02;

	static final int STATE_PROGRAMMED               = 0x03;

	static final int STATE_PROGRAM_WAITING_TO_START = 0x04;

	static final int STATE_RUNNING                  = 0x05;

	static final int STATE_PAUSE                    = 0x06;

	static final int STATE_END                      = 0x07;

	static final int STATE_FAILURE                  = 0x08;

	static final int STATE_PROGRAM_INTERRUPTED      = 0x09;

	static final int STATE_APPLIANCE_IDLE           = 0x0A;

	static final int STATE_RINSE_HOLD               = 0x0B;

	static final int STATE_SERVICE                  = 0x0C;

	static final int STATE_SUPER_FREEZING           = 0x0D;

	static final int STATE_SUPER_COOLING            = 0x0E;

	static final int STATE_SUPER_HEATING            = 0x0F;

	@Deprecated
	static final int STATE_STOP_AND_GO              = 0x27;

    /**
     * The default state of the appliance.
     */
    static final int STATE_DEFAULT                  = 0x90;

    /**
     * The appliance is locked.
     */
    static final int STATE_LOCKED                   = 0x91;

	/**
	 * Property name for the array that getPermittedOperationNames returns, while "state" carries
	 * the value of getState.
	 */
	static final String PROPERTY_PERMITTED_OPERATION_NAMES = "permittedOperationNames";

	static final String PROPERTY_STATE = "state";


	String[] getPermittedOperationNames() throws HomeDeviceException;

	/**
	 * Returns the current state as one of the STATE_ codes above, which are plain ints.
	 */
	int getState() throws HomeDeviceException;
}
