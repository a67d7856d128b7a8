package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:
 *  - TP0 = 1b<br>
 *  - TP1 = 1b<br>
 *  - PL110 = 1b<br>
 *  - PL132 = 1b<br>
 *  - RF = 1b<br>
 *  -  (value 1 = medium supported, value 0 = medium not supported)<br>
 * <br>
 */
public class DPTMedia extends AbstractDPT {

	/** Media */
	public static final int DPT_MEDIA_MINOR = 1000;

	/**
	 * Creates a Media datapoint object with the specified values.
	 */
	public DPTMedia(boolean tp0, boolean tp1, boolean pl110, boolean pl132, boolean rf) {
		super(22, DPT_MEDIA_MINOR);
		// The buffer is created before the setters write into it; the second byte is never written
		// here and stays zero.
		pduData = new byte[2];
		setTP0(tp0);
		setTP1(tp1);
		setPL110(pl110);
		setPL132(pl132);
		setRF(rf);
	}

	/**
	 * Creates a new Media datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTMedia(byte[] pdu) throws DPTException {
		super(pdu, 22, DPT_MEDIA_MINOR);
	}

	public int getPDUBitsLength() {
		return 16;
	}

	/**
	 * Set the tp0 bit.
	 */
	public void setTP0(boolean tp0) {
		// Each medium flag is one bit of the first byte: TP0 bit 0, TP1 bit 1, PL110 bit 2, PL132
		// bit 3, RF bit 4.
		pduData[0] = setBit(pduData[0], 0, tp0);
	}

	/**
	 * Set the tp1 bit.
	 */
	public void setTP1(boolean tp1) {
		pduData[0] = setBit(pduData[0], 1, tp1);
	}

	/**
	 * Set the pl110 bit.
	 */
	public void setPL110(boolean pl110) {
		pduData[0] = setBit(pduData[0], 2, pl110);
	}

	/**
	 * Set the pl132 bit.
	 */
	public void setPL132(boolean pl132) {
		pduData[0] = setBit(pduData[0], 3, pl132);
	}

	/**
	 * Set the rf bit.
	 */
	public void setRF(boolean rf) {
		pduData[0] = setBit(pduData[0], 4, rf);
	}

	/**
	 * Return the tp0 bit.
	 */
	public boolean isTP0() {
		return isBitSet(pduData[0], 0);
	}

	/**
	 * Return the tp1 bit.
	 */
	public boolean isTP1() {
		return isBitSet(pduData[0], 1);
	}

	/**
	 * Return the pl110 bit.
	 */
	public boolean isPL110() {
		return isBitSet(pduData[0], 2);
	}

	/**
	 * Return the pl132 bit.
	 */
	public boolean isPL132() {
		return isBitSet(pduData[0], 3);
	}

	/**
	 * Return the rf bit.
	 */
	public boolean isRF() {
		return isBitSet(pduData[0], 4);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTMedia (");
		toStringCommon(sb).append("tp0 = ").append(isTP0()).append(", ");
		sb.append("tp1 = ").append(isTP1()).append(", ");
		sb.append("pl110 = ").append(isPL110()).append(", ");
		sb.append("pl132 = ").append(isPL132()).append(", ");
		sb.append("rf = ").append(isRF());
		sb.append(')');
		return sb.toString();
	}

}
