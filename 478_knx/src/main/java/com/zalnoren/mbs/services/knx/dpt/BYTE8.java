package com.zalnoren.mbs.services.knx.dpt;

/**
 * Generic 8-byte datapoint (major type 514) whose value is its raw PDU bytes.
 */
public class BYTE8 extends AbstractDPT {

	/**
	 * @param pdu the PDU data (8 bytes) or null for zeros
	 * @param minorType the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	public BYTE8(byte[] pdu, int minorType) throws DPTException {
		// Major type 514 is fixed here; only the minor type comes from the caller.
		super(pdu, 514, minorType);
	}

	/**
	 * Eight bytes of eight bits, 64 bits in all, matching the 8-byte PDU the constructor takes.
	 */
	public int getPDUBitsLength() {
		return 8 * 8;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("BYTE8 (");
		toStringCommon(sb);
		return sb.append(')').toString();
	}
}
