/*
 * Holds a supply-air setpoint set in six bytes. Cooling and heating temperatures are stored as
 * signed big-endian 16-bit raw values in bytes 0–1 and 2–3, each checked as value/50 against
 * -273..655.343. The remaining two codes take one unsigned byte each, byte 4 and byte 5, limited
 * to 0..255. Getters read the temperature pairs with sign extension and the two codes masked to
 * 0..255.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTTempSupplyAirSetpSet extends AbstractDPT {
	
	public final static int DPT_TEMPSUPPLY_AIR_SETP_SET_MINOR = 0x0064;

	
	public DPTTempSupplyAirSetpSet(int tempSetpCooling, int tempSetpHeating, int contrModeAct,
			int hvacEmergMode) {
		super(0xe0, DPT_TEMPSUPPLY_AIR_SETP_SET_MINOR);
		pduData = new byte[6];
		setTempSetpCooling(tempSetpCooling);
		setTempSetpHeating(tempSetpHeating);
		setContrModeAct(contrModeAct);
		setHVACEmergMode(hvacEmergMode);
	}

	
	public DPTTempSupplyAirSetpSet(byte[] pdu) throws DPTException {
		super(pdu, 0xe0, DPT_TEMPSUPPLY_AIR_SETP_SET_MINOR);
	}
	
	
	public int getPDUBitsLength() {
		return 48;
	}


	public void setTempSetpCooling(int tempSetpCooling) {
		float f = tempSetpCooling / 50f;
		// The raw range accepted is -13650..32767; for example, 900 gives 18.0 and passes.
		assertRange(-273, 655.343, f);
		
		// The narrowing cast keeps only the low 8 bits, the same effect as masking with 0xff.
		pduData[1] = (byte) tempSetpCooling;
		pduData[0] = (byte) (tempSetpCooling >> 8);
	}

	public void setTempSetpHeating(int tempSetpHeating) {
		float f = tempSetpHeating / 50f;
		assertRange(-273, 655.343, f);
		
		pduData[3] = (byte) tempSetpHeating;
		pduData[2] = (byte) (tempSetpHeating >> 8);
	}

	public void setContrModeAct(int contrModeAct) {
		// The range check keeps the value inside one unsigned byte, so the mask below drops no
		// bits.
		assertRange(0, 0xff, contrModeAct);
		pduData[4] = (byte) (contrModeAct & 0xff);	
	}

	public void setHVACEmergMode(int hvacEmergMode) {
		assertRange(0, 0xff, hvacEmergMode);
		pduData[5] = (byte) (hvacEmergMode & 0xff);
	}
	

	public int getTempSetpCooling() {
		// The high byte is sign-extended, so a stored -100 reads back as -100.
		return (pduData[0] << 8) | (pduData[1] & 0xff);
	}

	public int getTempSetpHeating() {
		return (pduData[2] << 8) | (pduData[3] & 0xff);
	}
	
	public int getContrModeAct() {
		// Masking with 0xff turns a stored 200, which is held as a negative byte, back into 200.
		return (pduData[4] & 0xff);
	}

	public int getHVACEmergMode() {
		return (pduData[5] & 0xff);
	}
	

	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTTempSupplyAirSetpSet (");
		// The first four fields are printed as raw numbers, with no scaling.
		toStringCommon(sb).append("tempSetpCooling = ").append(
				getTempSetpCooling()).append(", ").append(
				"tempSetpHeating = ").append(getTempSetpHeating()).append(", ").append(
				"contrModeAir = ").append(getContrModeAct()).append(", ").append(
				"hvacEmergMode = ").append(getHVACEmergMode());

		sb.append(')');
		return sb.toString();
	}
	
}
