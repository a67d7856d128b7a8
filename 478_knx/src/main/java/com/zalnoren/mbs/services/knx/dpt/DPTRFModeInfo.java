package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - asynchronous<br>
 *  - biBatMaster<br>
 *  - biBatSlave<br>
 *  - Default: The Default mode is as follows:<br>
 *		- Bi-Directional<br>
 *		- UnIdirectional Mode + Master Mode (=Default)<br>
 *  - Asynchronous:<br>
 *  All Bit combinations are allowed.<br>
 * Behaviour in case of overlapping configuration:<br>
 * 1st Priority: Asynchronous / Synchronous bit<br>
 * 2nd Priority: Bi Bat Master / Bi Bat Slave<br>
 *  - Master/Slave Mode
 * <br>
 */
public class DPTRFModeInfo extends AbstractDPT{

	/** RF mode info */
	public static final int DPT_RF_MODEINFO_MINOR = 1000;

	/**
	 * Creates an RF mode info datapoint object with the specified values.
	 */
	public DPTRFModeInfo(boolean asynchronous, boolean biBatMaster, boolean biBatSlave) {
		super(21, DPT_RF_MODEINFO_MINOR);
		// The single byte must exist before the three flag setters run.
		pduData = new byte[1];
		setAsynchronous(asynchronous);
		setBiBatMaster(biBatMaster);
		setBiBatSlave(biBatSlave);
	}

	/**
	 * Creates a new RF mode info datapoint object with the specified datapoint
	 * data. 
	 * @param pdu a data stream that conforms to this
	 *    datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTRFModeInfo(byte[] pdu) throws DPTException {
		super(pdu, 21, DPT_RF_MODEINFO_MINOR);
	}

	public int getPDUBitsLength() {
		return 8;
	}

	/**
	 * Set the asynchronous bit.
	 */
	public void setAsynchronous(boolean asynchronous) {
		// asynchronous is bit 0, biBatMaster bit 1 and biBatSlave bit 2; all combinations can be
		// stored.
		pduData[0] = setBit(pduData[0], 0, asynchronous);
	}

	/**
	 * Set the biBatMaster bit.
	 */
	public void setBiBatMaster(boolean biBatMaster) {
		pduData[0] = setBit(pduData[0], 1, biBatMaster);
	}

	/**
	 * Set the biBatSlave bit.
	 */
	public void setBiBatSlave(boolean biBatSlave) {
		pduData[0] = setBit(pduData[0], 2, biBatSlave);
	}

	/**
	 * Return the asynchronous bit.
	 */
	public boolean isAsynchronous() {
		return isBitSet(pduData[0], 0);
	}

	/**
	 * Return the biBatMaster bit.
	 */
	public boolean isBiBatMaster() {
		return isBitSet(pduData[0], 1);
	}

	/**
	 * Return the biBatSlave bit.
	 */
	public boolean isBiBatSlave() {
		return isBitSet(pduData[0], 2);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTRFModeInfo(");
		toStringCommon(sb).append("asynchronous = ").append(isAsynchronous()).append(", ");
		sb.append("biBatMaster = ").append(isBiBatMaster()).append(", ");
		sb.append("bibatSlave = ").append(isBiBatSlave());
		sb.append(')');
		return sb.toString();
	}

}
