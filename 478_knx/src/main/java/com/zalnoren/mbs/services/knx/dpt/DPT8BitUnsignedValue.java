package com.zalnoren.mbs.services.knx.dpt;

/**
 * 8 bit unsigned value (major type 5), 0..255.
 */
public class DPT8BitUnsignedValue extends AbstractDPT {

	/**
	 * @param value the value, 0..255
	 * @param minor the minor type
	 */
	public DPT8BitUnsignedValue(int value, int minor) {
		super(DPT_8BIT_UNSIGNED, minor);
		// The one-byte buffer must exist before setValue runs, because setValue writes into it.
		this.pduData = new byte[1];
		setValue(value);
	}

	/**
	 * @param pdu the PDU data (one byte) or null for 0
	 * @param minor the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	public DPT8BitUnsignedValue(byte[] pdu, int minor) throws DPTException {
		super(pdu, DPT_8BIT_UNSIGNED, minor);
	}

	public int getPDUBitsLength() {
		return 8;
	}

	/** @param value the value, 0..255 */
	public void setValue(int value) {
		// Values outside 0..255 are rejected before anything is stored.
		assertRange(0, 255, value);
		// Values above 127 become negative bytes, e.g. 255 is stored as -1.
		this.pduData[0] = (byte) value;
	}

	/** @return the value, 0..255 */
	public int getValue() {
		// The mask undoes sign extension, so the stored byte -56 (0xC8) reads as 200.
		return this.pduData[0] & 0xFF;
	}

	@Override
	public Object getValueObject() {
		return newInteger(getValue());
	}

	@Override
	public void setValueObject(Object o) throws DPTException {
		// Any Number is cut to its int value, so 3.7 becomes 3 before the range check. A
		// non-Number fails the cast.
		setValue(((Number) o).intValue());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPT8BitUnsignedValue (");
		toStringCommon(sb).append("value = ").append(getValue());
		return sb.append(')').toString();
	}
}
