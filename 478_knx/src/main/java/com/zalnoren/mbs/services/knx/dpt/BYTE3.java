package com.zalnoren.mbs.services.knx.dpt;

/**
 * Generic 3-byte datapoint (major type 512) whose value is its raw PDU bytes.
 */
public class BYTE3 extends AbstractDPT {

	/**
	 * @param pdu the PDU data (3 bytes) or null for zeros
	 * @param minorType the minor type
	 * @throws DPTException when the PDU length is invalid
	 */
	public BYTE3(byte[] pdu, int minorType) throws DPTException {
		// Major type 512 is fixed here; only the minor type comes from the caller.
		super(pdu, 512, minorType);
	}

	/**
	 * Three bytes of eight bits, 24 bits in all, matching the 3-byte PDU the constructor takes.
	 */
	public int getPDUBitsLength() {
		return 3 * 8;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("BYTE3 (");
		toStringCommon(sb);
		return sb.append(')').toString();
	}
}
