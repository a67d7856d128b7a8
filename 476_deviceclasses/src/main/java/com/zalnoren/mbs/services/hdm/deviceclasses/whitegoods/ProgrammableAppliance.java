/*
 * Appliance that runs programs in phases and exposes program id, phase, duration and start time as
 * properties.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

@Deprecated
public interface ProgrammableAppliance extends WhiteGoodAppliance {

	static final String PROPERTY_PROGRAM_ID = "programId";

	static final String PROPERTY_PHASE      = "phase";

	static final String PROPERTY_DURATION   = "duration";

	static final String PROPERTY_START_TIME = "startTime";

	/**
	 * A zero from getPhase or getProgramId is reported through these constants, which stand for no
	 * current phase or program.
	 */
	static final int NO_CURRENT_PHASE = 0;

	static final int NO_CURRENT_PROGRAM = 0;

	int getProgramId() throws HomeDeviceException;

	int getPhase() throws HomeDeviceException;

	int getDuration() throws HomeDeviceException ;

	/**
	 * Duration and start time are the only properties here with setters and are passed as whole
	 * seconds.
	 */
	void setDuration(int seconds) throws HomeDeviceException;

	int getStartTime() throws HomeDeviceException;

	void setStartTime(int seconds) throws HomeDeviceException;
}
