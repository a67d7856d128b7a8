package com.zalnoren.mbs.services.knx.dpt;

/**
 * Major Number 25. <br>
 * This DPT does not have minor numbers - it is regarded to have a minor number
 * {@value #DPT_DOUBLE_NIBBLE_MINOR}. <br>
 * Valid values: 0 .. 3 for each.
 */
public class DPTU4U4 extends AbstractDPT {
	
	public static final int DPT_DOUBLE_NIBBLE_MINOR = 1000;
	
	public DPTU4U4(int busy, int nak) {
		super(MAJOR, DPT_DOUBLE_NIBBLE_MINOR);
		// Both setters merge into the existing byte, so it has to exist first. It starts at zero.
		pduData = new byte[1];
		setBusy(busy);
		setNak(nak);
	}
	
	public DPTU4U4(byte[] pdu) throws DPTException {
		super(pdu, MAJOR, DPT_DOUBLE_NIBBLE_MINOR);
	}

	public int getPDUBitsLength() {
		return 8;
	}

	public void setBusy(int busy) {
		assertRange(0, 3, busy);
		// Busy sits in the low nibble. The high nibble (nak) is kept, so the two setters can be
		// called in either order.
		pduData[0] = (byte)((pduData[0] & 0xf0) | (busy & 0xf));
	}
	
	public void setNak(int nak) {
		assertRange(0, 3, nak);
		// Nak sits in the high nibble. For example, nak=2 and busy=1 give the byte 0x21.
		pduData[0] = (byte)((pduData[0] & 0xf) | ((nak << 4) & 0xf0));
	}

	public int getBusy() {
		return pduData[0] & 0xf;
	}

	public int getNak() {
		// The 0xf0 mask comes before the shift, so the sign bit from a negative byte is cleared
		// first.
		return (pduData[0] & 0xf0) >> 4;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTU4U4 (");
		toStringCommon(sb).append("busy = ").append(getBusy()).append(", ")
			.append("nak = ").append(getNak());
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Major Number.
	 */
	private static final int MAJOR = 25;

}
