package com.zalnoren.mbs.services.knx.dpt;

/**
 * Base of the datapoint types: keeps the major and minor type and the PDU bytes, checks the PDU
 * length against {@link #getPDUBitsLength()} and offers the small helpers the types share.
 */
public abstract class AbstractDPT implements DPT {

	/** The PDU bytes of the datapoint. */
	protected byte[] pduData;

	/** The major type. */
	protected int major;

	/** The minor type. */
	protected int minor;

	/**
	 * Creates a datapoint of the given types; the subclass allocates the PDU buffer.
	 *
	 * @param major the major type
	 * @param minor the minor type
	 */
	protected AbstractDPT(int major, int minor) {
		// The PDU buffer stays null until a subclass sets it.
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Creates a datapoint of the given types from PDU data. Without data a zeroed buffer of the
	 * type's length is used (types of variable length are handed the null to their setPDU).
	 *
	 * @param pdu the PDU data or null
	 * @param major the major type
	 * @param minor the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	protected AbstractDPT(byte[] pdu, int major, int minor) throws DPTException {
		this(major, minor);
		// getPDUBitsLength runs before the subclass's own fields are set, so it must not depend on
		// them. A type without a positive bit length gets the null passed to setPDU, which in this
		// class throws.
		if (pdu == null && getPDUBitsLength() > 0) {
			// Rounds bits up to whole bytes; for example, 1 bit takes 1 byte and 16 bits take 2.
			this.pduData = new byte[(getPDUBitsLength() + 7) / 8];
		} else {
			setPDU(pdu);
		}
	}

	public void setPDU(byte[] data) throws DPTException {
		// The length must match exactly; for example, a 16 bit type needs 2 bytes. The bytes are
		// copied.
		if (data == null || data.length != (getPDUBitsLength() + 7) / 8) {
			throw new DPTException("Invalid PDU length: " + (data == null ? "null" : String.valueOf(data.length)));
		}
		this.pduData = data.clone();
	}

	public byte[] getPDU() {
		return this.pduData;
	}

	/** Without a value type of its own, a datapoint's value is its PDU bytes. */
	public Object getValueObject() {
		return getPDU();
	}

	/** Without a value type of its own, a datapoint takes its PDU bytes as value. */
	public void setValueObject(Object value) throws DPTException {
		// A null value also fails this check.
		if (!(value instanceof byte[])) {
			throw new DPTException("PDU bytes expected");
		}
		setPDU((byte[]) value);
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}

	/**
	 * Checks that a value lies within [min, max].
	 *
	 * @throws IllegalArgumentException when it does not
	 */
	protected static void assertRange(double min, double max, double value) {
		if (value < min || value > max) {
			throw new IllegalArgumentException("Value " + value + " out of range [" + min + ", " + max + "]");
		}
	}

	/** @return whether the bit (0 = least significant) of b is set */
	protected static boolean isBitSet(byte b, int bit) {
		return (b & (1 << bit)) != 0;
	}

	/** @return b with the bit (0 = least significant) set or cleared */
	protected static byte setBit(byte b, int bit, boolean value) {
		return (byte) (value ? b | (1 << bit) : b & ~(1 << bit));
	}

	protected static Integer newInteger(int value) {
		return Integer.valueOf(value);
	}

	protected static Long newLong(long value) {
		return Long.valueOf(value);
	}

	protected static Double newDouble(float value) {
		// The float is widened; for example, 0.1f becomes 0.10000000149011612.
		return Double.valueOf(value);
	}

	/**
	 * Appends the types and the PDU bytes, each followed by ", ".
	 *
	 * @return the same builder
	 */
	protected StringBuilder toStringCommon(StringBuilder sb) {
		sb.append("major = ").append(this.major).append(", minor = ").append(this.minor).append(", pdu = ");
		// Bytes are printed as lowercase hex without separators, for example "0c1a". A null PDU
		// prints nothing.
		if (this.pduData != null) {
			for (byte b : this.pduData) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
		}
		return sb.append(", ");
	}
}
