package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class represents datapoint type "4.xxx".
 * 
 */

public class DPTCharacterSet extends AbstractDPT {

	/**
	 * The major and minor type "4.001".
	 */
	public final static int DPT_CHAR_ASCII = 1;

	/**
	 * The major and minor type "4.002".
	 */
	public final static int DPT_CHAR_8859_1 = 2;

	/**
	 * Initializes a new DPTCharacterSet object setting its major type to "4"
	 * and minor type to the type specified.
	 * 
	 * @param value
	 *            The "char" value.
	 * @param minorType
	 *            One of the DPT_CHAR_* constants.
	 * @throws IllegalArgumentException
	 *             The "char" to be set is not within its range.
	 */
	public DPTCharacterSet(int value, int minorType) {
		super(4, minorType);
		// The buffer must exist before setValue writes to it.
		pduData = new byte[1];
		// The range check in setValue depends on the minor type set by super above.
		setValue(value);
	}

	/**
	 * Constructs a new DPTCharacterSet object setting its major and minor types
	 * as "4.002".
	 * 
	 * @param value
	 *            The char value.
	 */
	public DPTCharacterSet(int value) {
		this(value, DPT_CHAR_8859_1);
	}

	/**
	 * Creates a new DPT object from the specified data. The minor type is
	 * initialized to the specified type.
	 * 
	 * @param pdu
	 *            The higher level PDU data.
	 * @param minorType
	 *            One of the DPT_CHAR_* constants.
	 * @throws DPTException
	 *             If minor type is not one of the DPT_CHAR_* constants or PDU
	 *             length is wrong.
	 */
	public DPTCharacterSet(byte[] pdu, int minorType) throws DPTException {
		super(pdu, 4, minorType);
	}

	/**
	 * Constructs a new DPTCharacterSet object from a input byte array. The
	 * "4.002" type is assumed.
	 * 
	 * @param pdu
	 *            The PDU data.
	 * @throws DPTException
	 *             If PDU length does not correspond to a 1-byte PDU.
	 */
	public DPTCharacterSet(byte[] pdu) throws DPTException {
		this(pdu, DPT_CHAR_8859_1);
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		return 8;
	}

	/**
	 * Sets the "char" value.
	 * 
	 * @param value
	 *            The char.
	 * @throws IllegalArgumentException
	 *             The value parameter is not within its range.
	 */
	public void setValue(int value) {
		// For a minor type other than the two constants no range is checked and only the low eight
		// bits are stored.
		switch (minor) {
			case DPT_CHAR_ASCII:
				assertRange(0, 127, value);
				break;

			case DPT_CHAR_8859_1:
				assertRange(0, 255, value);
				break;
		}

		pduData[0] = (byte) (value & 0xFF);
	}

	/**
	 * Returns the "char" value.
	 * 
	 * @return The "char" value.
	 */
	public int getValue() {
		// Read as unsigned, so values 128 to 255 are not negative.
		return pduData[0] & 0xFF;
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(20);
		sb.append("DPTCharacterSet (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
