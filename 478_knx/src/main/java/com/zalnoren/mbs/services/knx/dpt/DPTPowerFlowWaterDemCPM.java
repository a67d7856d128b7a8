package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - tempFlowDem: raw value, divided by 50 it must lie in -273.0 .. 655.343<br>
 *  - relDemLimit: 0 .. 100<br>
 *  - tempFlowDemValid: This bit shows the quality of the received tempFlowDem value.<br>
 *  		TRUE = tempFlowDem data valid<br>
 *   		FALSE = tempFlowDem data invalid<br>
 * 	- relDemLimitValid: This bit shows the quality of the received relDemLimit value.<br>
 *  		TRUE = relDemLimit data valid<br>
 *   		FALSE = relDemLimit data invalid<br>
 *  - chillerEnable:<br>
 *  		Switch On = 1:<br> will enable heating / cooling controls to switch on heating/cool production everywhere needed<br>
 *  		Standby = 0:<br> will disable heating / cooling production<br>
 * <br>
 */
public class DPTPowerFlowWaterDemCPM extends AbstractDPT {

	/** Power flow water demand chiller production manager */
	public static final int DPT_POWER_FLOWWATERDEM_CPM_MINOR = 101;

	/**
	 * Creates a power flow water demand chiller production manager datapoint object with the specified values.
	 */
	public DPTPowerFlowWaterDemCPM(int tempFlowDem, int relDemLimit, boolean tempFlowDemValid, boolean relDemLimitValid, boolean chillerEnable) {
		super(214, DPT_POWER_FLOWWATERDEM_CPM_MINOR);
		// Four bytes: raw temperature in bytes 0 and 1 big-endian, limit in byte 2, flag bits in
		// byte 3.
		pduData = new byte[4];
		setTempFlowDem(tempFlowDem);
		setRelDemLimit(relDemLimit);
		setTempFlowDemValid(tempFlowDemValid);
		setRelDemLimitValid(relDemLimitValid);
		setChillerEnable(chillerEnable);
	}

	/**
	 * Creates a new power flow water demand chiller production manager datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTPowerFlowWaterDemCPM(byte[] pdu) throws DPTException {
		super(pdu, 214, DPT_POWER_FLOWWATERDEM_CPM_MINOR);
	}

	public int getPDUBitsLength() {
		return 32;
	}

	/**
	 * Return the tempFlowDem value.
	 */
	public int getTempFlowDem() {
		// Byte 0 is not masked, so its sign carries into the result; bytes 0xFF 0x38 read as -200,
		// which is -4.0 after dividing by 50.
		return (pduData[0] << 8) | (pduData[1] & 0xFF);
	}

	/**
	 * Set the tempFlowDem value.
	 */
	public void setTempFlowDem(int tempFlowDem) {
		// The range is checked on the raw value divided by 50; raw 1000 is 20.0 and passes, raw
		// -13651 is below -273.0 and fails.
		float floatValue = tempFlowDem / ((float)50);
		assertRange(-273.0, 655.343, floatValue);
		// Only the low 16 bits are stored, so the raw value must fit a signed 16-bit number to
		// read back unchanged.
		pduData[1] = (byte) (tempFlowDem & 0xFF);
		pduData[0] = (byte) ((tempFlowDem >> 8) & 0xFF);
	}

	/**
	 * Set the relDemLimit value.
	 */
	public void setRelDemLimit(int relDemLimit) {
		assertRange(0, 100, relDemLimit);
		pduData[2] = (byte) (relDemLimit & 0xFF);
	}

	/**
	 * Set the tempFlowDemValid bit.
	 */
	public void setTempFlowDemValid(boolean tempFlowDemValid) {
		// Byte 3 holds tempFlowDemValid in bit 0, relDemLimitValid in bit 1 and chillerEnable in
		// bit 2.
		pduData[3] = setBit(pduData[3], 0, tempFlowDemValid);
	}

	/**
	 * Set the relDemLimitValid bit.
	 */
	public void setRelDemLimitValid(boolean relDemLimitValid) {
		pduData[3] = setBit(pduData[3], 1, relDemLimitValid);
	}

	/**
	 * Set the chillerEnable bit.
	 */
	public void setChillerEnable(boolean chillerEnable) {
		pduData[3] = setBit(pduData[3], 2, chillerEnable);
	}

	/**
	 * Return the relDemLimit bits.
	 */
	public int getRelDemLimit() {
		return pduData[2] & 0xFF;
	}

	/**
	 * Return the tempFlowDemValid bit.
	 */
	public boolean isTempFlowDemValid() {
		return isBitSet(pduData[3], 0);
	}

	/**
	 * Return the relDemLimitValid bit.
	 */
	public boolean isRelDemLimit() {
		return isBitSet(pduData[3], 1);
	}

	/**
	 * Return the chillerEnable bit.
	 */
	public boolean isChillerEnable() {
		return isBitSet(pduData[3], 2);
	}

	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTPowerFlowWaterDemCPM (");
		toStringCommon(sb).append("tempFlowDem = ").append(getTempFlowDem()).append(", ");
		sb.append("relDemLimit = ").append(getRelDemLimit()).append(", ");
		sb.append("tempFlowDemValid = ").append(isTempFlowDemValid()).append(", ");
		sb.append("relDemLimitValid = ").append(isRelDemLimit()).append(", ");
		sb.append("chillerEnable = ").append(isChillerEnable());
		sb.append(')');
		return sb.toString();
	}
}
