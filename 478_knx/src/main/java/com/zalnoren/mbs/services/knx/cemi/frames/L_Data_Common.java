package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * Fields shared by the L_Data frames: control flags, priority, hop count, source and destination
 * addresses.
 */
public abstract class L_Data_Common extends cEMI {

	/** Priority codes: 0 system, 1 normal, 2 urgent, 3 low. */
	protected int priority;
	protected boolean extendedFrame;
	protected boolean repeatOnError;
	protected boolean systemBroadcast;
	protected boolean ackRequested;
	protected boolean confirmError;
	/** Destination address flag: true for a group address. */
	protected boolean daf;
	protected int hopCount;
	/** Extended frame format (4 bits). */
	protected int eff;
	protected int source;
	protected int destination;

	/**
	 * @param messageCode the message code
	 */
	protected L_Data_Common(int messageCode) {
		super(messageCode);
		// resetCommon is final, so no subclass override runs on a half-built object.
		resetCommon();
	}

	/** Sets the defaults: low priority, standard frame, repeat on error, hop count 6. */
	protected final void resetCommon() {
		// Priority 3 (low) and hop count 6 are the defaults of a new or reset frame.
		this.priority = 3;
		this.extendedFrame = false;
		this.repeatOnError = true;
		this.systemBroadcast = false;
		this.ackRequested = false;
		this.confirmError = false;
		this.daf = false;
		this.hopCount = 6;
		this.eff = 0;
		this.source = 0;
		this.destination = 0;
		// A reset also drops the additional information.
		this.additionalInfo = null;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int prio) {
		// Priority is kept to 2 bits; for example, 5 becomes 1.
		this.priority = prio & 0x3;
	}

	public void setExtendedFrame(boolean value) {
		this.extendedFrame = value;
	}

	public void setRepeatOnError(boolean value) {
		this.repeatOnError = value;
	}

	public void setSystemBroadcast(boolean value) {
		this.systemBroadcast = value;
	}

	public boolean isAckRequested() {
		return this.ackRequested;
	}

	public void setAckRequested(boolean value) {
		this.ackRequested = value;
	}

	public boolean isConfirmError() {
		return this.confirmError;
	}

	public void setConfirmError(boolean value) {
		this.confirmError = value;
	}

	/** @return true when the destination is a group address */
	public boolean isDAF() {
		return this.daf;
	}

	public void setDAF(boolean daf) {
		this.daf = daf;
	}

	public void setHopCount(int hops) {
		// Hop count is kept to 3 bits; for example, 9 becomes 1.
		this.hopCount = hops & 0x7;
	}

	public void setEFF(int eff) {
		// The extended frame format is kept to 4 bits.
		this.eff = eff & 0xF;
	}

	public int getSource() {
		return this.source;
	}

	public void setSource(int addr) {
		// Addresses are kept to 16 bits, as the frame carries them in two bytes.
		this.source = addr & 0xFFFF;
	}

	public int getDestination() {
		return this.destination;
	}

	public void setDestination(int dest) {
		this.destination = dest & 0xFFFF;
	}
}
