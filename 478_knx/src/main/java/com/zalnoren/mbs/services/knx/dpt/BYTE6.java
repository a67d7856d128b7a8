package com.zalnoren.mbs.services.knx.dpt;

/**
 * Generic 6-byte datapoint (major type 513) whose value is its raw PDU bytes.
 */
public class BYTE6 extends AbstractDPT {

	/**
	 * @param pdu the PDU data (6 bytes) or null for zeros
	 * @param minorType the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	public BYTE6(byte[] pdu, int minorType) throws DPTException {
		// Major type 513 is fixed here; only the minor type comes from the caller.
		super(pdu, 513, minorType);
	}

	/**
	 * Six bytes of eight bits, 48 bits in all, matching the 6-byte PDU the constructor takes.
	 */
	public int getPDUBitsLength() {
		return 6 * 8;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("BYTE6 (");
		toStringCommon(sb);
		return sb.append(')').toString();
	}
}
