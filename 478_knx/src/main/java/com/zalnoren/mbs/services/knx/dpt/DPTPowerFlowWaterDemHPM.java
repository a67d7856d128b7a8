package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - tempFlowDem: raw value, divided by 50 it must lie in -273.0 .. 655.343<br>
 *  - relDemLimit: 0 .. 100<br>
 *  - tempFlowDemValid: This bit shows the quality of the received TempFlowDem value.<br>
 *  		TRUE = tempFlowDem data valid<br>
 *   		FALSE = tempFlowDem data invalid<br>
 *  - stage1Enabled:<br>
 *  		Enabled = 1:<br> the stage can be switched on by control algorithms<br>
 *  		Disabled = 0:<br> the stage can be neither switched on nor off by control algorithms<br>
 *  - stage1Forced:<br>
 *  		Forced = 1:<br> control algorithms must switch stage on<br>
 *  		Not forced = 0: that the stage can be switched on or off by the control algorithms<br>
 *  - stage2Enabled:<br>
 *  		Enabled = 1:<br> the stage can be switched on by control algorithms<br>
 *  		Disabled = 0:<br> the stage can be neither switched on nor off by control algorithms<br>
 *  - stage2Forced:<br>
 *  		Forced = 1:<br> control algorithms must switch stage on<br>
 *  		Not forced = 0: that the stage can be switched on or off by the control algorithms<br>
 *  - boilerEnable:<br>
 *  		Switch On = 1:<br> will enable heating / cooling controls to switch on heating/cool production everywhere needed<br>
 *  		Standby = 0:<br> will disable heating / cooling production<br>
 * <br>
 * If TempFlowDemValid = 0 then control algorithms shall expect a default value of TempFlowDem of 50 &deg;C.<br>
 * If stage1Enabled = 0 and stage2Enabled = 0, then the production manager shall be able to activate other production stages acting on the primary side of the water network.<br>
 * If stage1Forced = 1 then stage 1 shall be active.<br>
 * If stage2Forced = 1 then stage 2 shall be active.<br>
 * If boilerEnable = 0 then boiler controls shall enter standby mode.<br>
 */
public class DPTPowerFlowWaterDemHPM extends AbstractDPT {

	/** Power flow water demand heat pump manager */
	public static final int DPT_POWER_FLOWWATERDEM_HPM_MINOR = 100;

	/**
	 * Creates a power flow water demand heat pump manager datapoint object with the specified values.
	 */
	public DPTPowerFlowWaterDemHPM(int tempFlowDem, int relDemLimit, boolean tempFlowDemValid, boolean stage1Enabled,
			boolean stage1Forced, boolean stage2Enabled, boolean stage2Forced, boolean boilerEnable) {
		super(214, DPT_POWER_FLOWWATERDEM_HPM_MINOR);
		// Four bytes: raw temperature in bytes 0 and 1, limit in byte 2, six flag bits in byte 3.
		pduData = new byte[4];
		setTempFlowDem(tempFlowDem);
		setRelDemLimit(relDemLimit);
		setTempFlowDemValid(tempFlowDemValid);
		setStage1Enabled(stage1Enabled);
		setStage1Forced(stage1Forced);
		setStage2Enabled(stage2Enabled);
		setStage2Forced(stage2Forced);
		setBoilerEnable(boilerEnable);
	}

	/**
	 * Creates a new power flow water demand heat pump manager datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTPowerFlowWaterDemHPM(byte[] pdu) throws DPTException {
		super(pdu, 214, DPT_POWER_FLOWWATERDEM_HPM_MINOR);
	}

	public int getPDUBitsLength() {
		return 32;
	}

	/**
	 * Return the tempFlowDem value.
	 */
	public int getTempFlowDem() {
		// The signed high byte makes the result negative when bit 7 of byte 0 is set; 0xF0 0x00
		// reads as -4096.
		return (pduData[0] << 8) | (pduData[1] & 0xFF);
	}

	/**
	 * Set the tempFlowDem value.
	 */
	public void setTempFlowDem(int tempFlowDem) {
		// The check applies to the raw value divided by 50: raw -13650 is exactly -273.0 and
		// passes, raw 32767 is 655.34 and passes.
		float floatValue = tempFlowDem / ((float)50);
		assertRange(-273.0, 655.343, floatValue);
		// Big-endian order; only the low 16 bits of the raw value are kept.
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
		// Byte 3 bits: 0 tempFlowDemValid, 1 stage1Enabled, 2 stage1Forced, 3 stage2Enabled, 4
		// stage2Forced, 5 boilerEnable. Each setter changes only its own bit.
		pduData[3] = setBit(pduData[3], 0, tempFlowDemValid);
	}

	/**
	 * Set the stage1Enabled bit.
	 */
	public void setStage1Enabled(boolean stage1Enabled) {
		pduData[3] = setBit(pduData[3], 1, stage1Enabled);
	}

	/**
	 * Set the stage1Forced bit.
	 */
	public void setStage1Forced(boolean stage1Forced) {
		pduData[3] = setBit(pduData[3], 2, stage1Forced);
	}

	/**
	 * Set the stage2Enabled bit.
	 */
	public void setStage2Enabled(boolean stage2Enabled) {
		pduData[3] = setBit(pduData[3], 3, stage2Enabled);
	}

	/**
	 * Set the stage2Forced bit.
	 */
	public void setStage2Forced(boolean stage2Forced) {
		pduData[3] = setBit(pduData[3], 4, stage2Forced);
	}

	/**
	 * Set the boilerEnable bit.
	 */
	public void setBoilerEnable(boolean boilerEnable) {
		pduData[3] = setBit(pduData[3], 5, boilerEnable);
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
	 * Return the stage1Enabled bit.
	 */
	public boolean isStage1Enabled() {
		return isBitSet(pduData[3], 1);
	}

	/**
	 * Return the stage1Forced bit.
	 */
	public boolean isStage1Forced() {
		return isBitSet(pduData[3], 2);
	}

	/**
	 * Return the stage2Enabled bit.
	 */
	public boolean isStage2Enabled() {
		return isBitSet(pduData[3], 3);
	}

	/**
	 * Return the stage2Forced bit.
	 */
	public boolean isStage2Forced() {
		return isBitSet(pduData[3], 4);
	}

	/**
	 * Return the boilerEnable bit.
	 */
	public boolean isBoilerEnable() {
		return isBitSet(pduData[3], 5);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTPowerFlowWaterDemHPM (");
		toStringCommon(sb).append("tempFlowDem = ").append(getTempFlowDem()).append(", ");
		sb.append("relDemLimit = ").append(getRelDemLimit()).append(", ");
		sb.append("tempFlowDemValid = ").append(isTempFlowDemValid()).append(", ");
		sb.append("stage1Enabled = ").append(isStage1Enabled()).append(", ");
		sb.append("stage1Forced = ").append(isStage1Forced()).append(", ");
		sb.append("stage2Enabled = ").append(isStage2Enabled()).append(", ");
		sb.append("stage2Forced = ").append(isStage2Forced()).append(", ");
		sb.append("boilerEnable = ").append(isBoilerEnable());
		sb.append(')');
		return sb.toString();
	}
}
