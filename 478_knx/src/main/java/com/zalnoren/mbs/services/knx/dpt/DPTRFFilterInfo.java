package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - DoA (Domain Address)<br>
 *  - KNX SN (Serial Number) <br>
 *  - DoA and KNX SN
 * <br>
 */
public class DPTRFFilterInfo extends AbstractDPT{

	/** SN and Domain Address */
	public static final int DPT_RF_FILTERINFO_MINOR = 1001;

	/**
	 * Creates an RF filter info datapoint object with the specified values.
	 */
	public DPTRFFilterInfo(boolean doA, boolean knxSN, boolean doAKNXSN) {
		super(21, DPT_RF_FILTERINFO_MINOR);
		// Only one byte is needed, since all three flags are bits of it.
		pduData = new byte[1];
		setDoA(doA);
		setKNXSN(knxSN);
		setDoAKNXSN(doAKNXSN);
	}

	/**
	 * Creates a new RF filter info datapoint object with the specified datapoint
	 * data. 
	 * @param pdu a data stream that conforms to this
	 *    datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTRFFilterInfo(byte[] pdu) throws DPTException {
		super(pdu, 21, DPT_RF_FILTERINFO_MINOR);
	}

	public int getPDUBitsLength() {
		return 8;
	}

	/**
	 * Set the doA bit.
	 */
	public void setDoA(boolean doA) {
		// doA is bit 0, knxSN bit 1 and doAKNXSN bit 2; setBit leaves the other bits as they are.
		pduData[0] = setBit(pduData[0], 0, doA);
	}

	/**
	 * Set the knxSN bit.
	 */
	public void setKNXSN(boolean knxSN) {
		pduData[0] = setBit(pduData[0], 1, knxSN);
	}

	/**
	 * Set the doAKNXSN bit.
	 */
	public void setDoAKNXSN(boolean doAKNXSN) {
		pduData[0] = setBit(pduData[0], 2, doAKNXSN);
	}

	/**
	 * Return the doA bit.
	 */
	public boolean isDoA() {
		return isBitSet(pduData[0], 0);
	}

	/**
	 * Return the knxSN bit.
	 */
	public boolean isKNXSN() {
		return isBitSet(pduData[0], 1);
	}

	/**
	 * Return the doAKNXSN bit.
	 */
	public boolean isDoAKNXSN() {
		return isBitSet(pduData[0], 2);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPTRFFilterInfo (");
		toStringCommon(sb).append("doA = ").append(isDoA()).append(", ");
		sb.append("knxSN = ").append(isKNXSN()).append(", ");
		sb.append("doAKNXSN = ").append(isDoAKNXSN());
		sb.append(')');
		return sb.toString();
	}
}
