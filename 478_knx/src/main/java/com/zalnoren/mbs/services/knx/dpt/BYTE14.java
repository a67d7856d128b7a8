package com.zalnoren.mbs.services.knx.dpt;

/**
 * Generic 14-byte datapoint (major type 516) whose value is its raw PDU bytes.
 */
public class BYTE14 extends AbstractDPT {

	/**
	 * @param pdu the PDU data (14 bytes) or null for zeros
	 * @param minorType the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	public BYTE14(byte[] pdu, int minorType) throws DPTException {
		super(pdu, 516, minorType);
	}

	/**
	 * Fourteen bytes of eight bits, 112 bits in all, matching the 14-byte PDU the constructor
	 * takes.
	 */
	public int getPDUBitsLength() {
		return 14 * 8;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("BYTE14 (");
		toStringCommon(sb);
		return sb.append(')').toString();
	}
}
