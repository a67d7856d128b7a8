package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents a 1-8 bit unsigned integer. Used as a base class for "aligned"
 * UINT classes.
 * 
 */
public class UINT1 extends AbstractDPT {
	
	/** The bits. */
	private static final int BITS = 1;
	
	/** The bits length. */
	private final int bitsLength;
	
	/** The bits mask. */
	private final int bitsMask;
	
	/**
	 * Creates a UINT instance with the specified types and bits length.
	 * 
	 * @param majorType
	 *                the major type
	 * @param minorType
	 *                the minor type
	 * @param bitsLength
	 *                the bits length
	 */
	protected UINT1(int majorType, int minorType, int bitsLength) {
		super(majorType, minorType);
		if (bitsLength < BITS || bitsLength > 8) {
			throw new IllegalArgumentException("Invalid length");
		}
		
		this.bitsLength = bitsLength;
		// Builds a mask of the low bitsLength bits: for 3, MIN_VALUE >> 28 is 0xFFFFFFF8, and its
		// complement is 0x7.
		this.bitsMask = ~(Integer.MIN_VALUE >> 31 - bitsLength);
		// Subclasses that call this constructor get the one-byte buffer their setValue writes to.
		this.pduData = new byte[1];
	}
	
	/**
	 * Creates a UINT instance from the specified value and minor type.
	 * 
	 * @param value
	 *                the value
	 * @param minorType
	 *                the minor type
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 */
	public UINT1(int value, int minorType) {
		// Major type 256 with a width of one bit, so only 0 and 1 are accepted.
		this(256, minorType, BITS);
		setValue(value);
	}
	
	/**
	 * Creates a UINT instance from the specified value.
	 * 
	 * @param value
	 *                the value
	 * @throws IllegalArgumentException
	 *                 if the value is out of range
	 */
	public UINT1(int value) {
		this(value, -1);
	}
	
	/**
	 * Creates a UINT instance from the specified PDU data and minor type.
	 * 
	 * @param pdu
	 *                the PDU data
	 * @param minorType
	 *                the minor type
	 * @throws DPTException
	 *                 if the PDU data is invalid
	 * @see #setPDU(byte[])
	 */
	public UINT1(byte[] pdu, int minorType) throws DPTException {
		this(256, minorType, BITS);
		// A null PDU leaves the zeroed buffer, which reads back as 0.
		if (pdu != null) {
			setPDU(pdu);
		}
	}
	
	public final int getPDUBitsLength() {
		return this.bitsLength;
	}
	
	/**
	 * Returns the value.
	 * 
	 * @return the value
	 * @see #setValue(int)
	 */
	public final int getValue() {
		// Stray high bits in a received byte are masked off on read.
		return this.pduData[0] & this.bitsMask;
	}
	
	/**
	 * Sets the value.
	 * 
	 * @param value
	 *                the value
	 */
	public final void setValue(int value) {
		int x = value & this.bitsMask;
		// Rejects any value with bits outside the mask, negatives included; for a width of 2, 4
		// fails.
		if (x != value) {
			throw new IllegalArgumentException("Value out of range!");
		}
		this.pduData[0] = (byte) x;
	}
	
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UINT").append(this.bitsLength).append(" (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		
		return sb.toString();
	}
	
}
