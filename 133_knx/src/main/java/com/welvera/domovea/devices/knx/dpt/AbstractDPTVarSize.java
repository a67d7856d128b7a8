/*
 * Base for variable-length KNX datapoints. It stores the raw PDU bytes as given, subclasses set
 * major and minor, and setValueObject expects a byte array.
 */
package com.welvera.domovea.devices.knx.dpt;

import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;

abstract public class AbstractDPTVarSize implements DPT {

	byte[] pduData;
	int    major;
	int    minor;
	
	public void setPDU(final byte[] data) throws DPTException {
		this.pduData = data;
	}

	public byte[] getPDU() {
		return pduData;
	}

	/**
	 * -1 means the datapoint has no fixed bit length.
	 */
	public int getPDUBitsLength() {
		return - 1;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
	
	public void setValueObject(Object valueObject) throws DPTException {
		setPDU((byte []) valueObject);
	}
	
}
