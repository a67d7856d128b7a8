package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Operators are devices used to open and close garage doors, roller shutter- and sun blinds and the like. The safety issue lies in fact that an
 * operator is usually a motor driven device that has great power and therefore can cause great harm. 
 *
 */
@ProviderType
public interface CCBarrierOperator extends ZWaveCommandClass {
	
	/**
	 * Class ID
	 */
	static final int COMMAND_CLASS_BARRIER_OPERATOR = 0x66;
	
	/*
	 * Command IDs
	 */
	/**
	 * Set the barrier operator state
	 */
	static final int SET = 0x01;
	/**
	 * Get the barrier operator state
	 */
	static final int GET = 0x02;
	/**
	 * Report the barrier operator state
	 */
	static final int REPORT = 0x03;
	/**
	 * Request the supported signaling subsystem types
	 */
	static final int SIGNAL_SUPPORTED_GET = 0x04;
	/**
	 * Report the supported signaling subsystem types
	 */
	static final int SIGNAL_SUPPORTED_REPORT = 0x05;
	/**
	 * Set the signaling subsystem state
	 */
	static final int SIGNAL_SET = 0x06;
	/**
	 * Get the signaling subsystem state
	 */
	static final int SIGNAL_GET = 0x07;
	/**
	 * Report the signaling subsystem state
	 */
	static final int SIGNAL_REPORT = 0x08;
	
	/*
	 * Parameters
	 */
	/**
	 * Target value state for barrier operator CLOSED
	 */
	static final int TARGET_VALUE_STATE_CLOSE = 0x00;
	/**
	 * Target value state for barrier operator OPENED
	 */
	static final int TARGET_VALUE_STATE_OPEN = 0xff;
	/**
	 * Barrier operator state CLOSED
	 */
	static final int STATE_CLOSED = 0x00;
	/**
	 * Barrier operator state CLOSING
	 */
	static final int STATE_CLOSING = 0xfC;
	/**
	 * Barrier operator state STOPPED
	 */
	static final int STATE_STOPPED = 0xfD;
	/**
	 * Barrier operator state OPENING
	 */
	static final int STATE_OPENING = 0xfE;
	/**
	 * Barrier operator state OPENED
	 */
	static final int STATE_OPENED = 0xFF;
	/**
	 * Audible Signaling Subsystem type
	 */
	static final int SIGNAL_SUBSYSTEM_TYPE_AUDIBLE = 0x01;
	/**
	 * Visual Signaling Subsystem type
	 */
	static final int SIGNAL_SUBSYSTEM_TYPE_VISUAL = 0x02;
	/**
	 * Signaling Subsystem state OFF
	 */
	static final int SIGNAL_SUBSYSTEM_STATE_OFF = 0x00;
	/**
	 * Signaling Subsystem state ON
	 */
	static final int SIGNAL_SUBSYSTEM_STATE_ON = 0xff;
	
	/**
	 * Get the last reported barrier operator state
	 * @return the barrier state or -1 if there is no data
	 * @throws java.io.IOException
	 */
	int getState() throws java.io.IOException;
	/**
	 * Set the target state of the barrier operator
	 * @param targetState can be TARGET_VALUE_STATE_OPEN or TARGET_VALUE_STATE_CLOSE
	 * @throws java.io.IOException
	 */
	void setState(int targetState) throws java.io.IOException;
	/**
	 * Get the last reported supported signaling subsystem types
	 * @return the supported types
	 */
	byte[] getCachedSupportedSignalingSubsystemTypes();
	/**
	 * Get a list with the supported signaling subsystem types
	 * @return the supported types
	 * @throws java.io.IOException
	 */
	byte[] getSupportedSignalingSubsystemTypes()throws java.io.IOException;
	/**
	 * Set the state of a signaling subsystem
	 * @param type the type of the signaling subsystem - audible(0x01) or visual(0x02)
	 * @param state the state of the subsystem - on(0xff) or off(0x00)
	 * @throws java.io.IOException
	 */
	void setSignalingSubsystemState(int type, int state)throws java.io.IOException;
	/**
	 * Get the state of a signaling subsystem
	 * @param type the type of the signaling subsystem - audible(0x01) or visual(0x02)
	 * @throws java.io.IOException
	 */
	int getSignalingSubsystemState(int type)throws java.io.IOException;
	
	/**
	 * Converts a supported-types report payload into type values such as
	 * SIGNAL_SUBSYSTEM_TYPE_AUDIBLE.
	 */
	public int[] parseSupportedTypes(byte[] data);
}
