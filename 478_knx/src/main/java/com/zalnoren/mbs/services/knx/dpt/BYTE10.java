package com.zalnoren.mbs.services.knx.dpt;

/**
 * Generic 10-byte datapoint (major type 515) whose value is its raw PDU bytes.
 */
public class BYTE10 extends AbstractDPT {

	/**
	 * @param pdu the PDU data (10 bytes) or null for zeros
	 * @param minorType the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	public BYTE10(byte[] pdu, int minorType) throws DPTException {
		// Major type 515 is fixed here; only the minor type comes from the caller.
		super(pdu, 515, minorType);
	}

	/**
	 * Ten bytes of eight bits, 80 bits in all, matching the 10-byte PDU the constructor takes.
	 */
	public int getPDUBitsLength() {
		return 10 * 8;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("BYTE10 (");
		toStringCommon(sb);
		return sb.append(')').toString();
	}
}
