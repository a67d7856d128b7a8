/*
 * Holds an L_Data frame that outside code can only read: every public setter, along with read,
 * reset and copy, throws UnsupportedOperationException. Values get in only through the
 * package-private constructor and copy2, which call the superclass methods directly with super and
 * so skip these overrides. Code in this package can therefore fill or refill a frame, while
 * holders elsewhere in the program cannot change it.
 */
package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.AdditionalInfo;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a KNX L_Data frame which cannot be modified through its public methods.
 * 
 */
public class L_Data_Internal extends L_Data_cEMI {
	
	/**
	 * One message shared by every blocking override, so every rejected change reports the same
	 * text.
	 */
	private static final String DO_NOT_MODIFY = "You are not allowed to modify this object";

	/**
	 * Constructs a frame with message code 41 and clear values for all other fields.
	 */
	public L_Data_Internal() {
		super(41);
	}
	
	/**
	 * Constructs a frame with values copied from another frame of
	 * the same type.
	 * @param template the frame which values will be copied to the created frame.
	 * @param apci frame's APCI.
	 */
	L_Data_Internal(L_Data_cEMI template, int apci) {
		// this() first builds a frame with message code 41 and cleared fields; the template's
		// values are then copied over it.
		this();
		
		// The super prefix matters: this class's own copy and setAPCI throw, so calling them
		// without it would make every construction fail.
		super.copy(template);
		super.setAPCI(apci);
	}
	
	@Override
	public void setMessageCode(int mc) {
		// The setters reject any call, even one that would leave the value as it is.
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setAdditionalInfo(AdditionalInfo ai) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setExtendedFrame(boolean value) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setRepeatOnError(boolean value) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setSystemBroadcast(boolean value) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}

	@Override
	public void setPriority(int prio) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setAckRequested(boolean value) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setConfirmError(boolean value) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setDAF(boolean daf) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setHopCount(int hops) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setEFF(int eff) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setSource(int addr) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setDestination(int dest) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public boolean setTPCI(int tpci) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public boolean setAPCI(int acpi) {
		// The APCI given to the package constructor goes in through super.setAPCI, not this
		// override.
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}

	@Override
	public void setDataShort(int data) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void setDataLong(byte[] data) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void read(InputStream in, int mc) throws IOException {
		// Reading and resetting also count as changes, so a frame cannot be refilled from a stream
		// or cleared.
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void reset() {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	@Override
	public void copy(L_Data_cEMI source) {
		throw new UnsupportedOperationException(DO_NOT_MODIFY);
	}
	
	/**
	 * The package-private way to reuse an existing instance, filling it through the superclass
	 * copy instead of the public copy, which throws.
	 */
	void copy2(L_Data_cEMI source) {
		super.copy(source);
	}
}
