package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - countVal: -2147483648 .. 2147483647<br>
 *  - valInfField: 0 .. 127<br>
 *  - statusCommand : <br>
 *  All flags are relative to the meter data set with the lowest tariff index<br>
 *  	<  0  XXXXX   Reserved<br>
 *  	<  1  0       Output CountVal without QuantityField<br>
 *  	<  1  1       Output CountVal with QuantityField<br>
 *  	<  X  X0000   No Exception<br>
 *  	<  X  0X000   Manipulation<br>
 *  	<  X  X0X00   Failure ActV<br>
 *  	<  X  X00X0   Change User ID by M-BUS<br>
 *  	<  X  X000X   Change tariff<br>
 *  <br><br>
 */
public class DPTMeteringValue extends AbstractDPT {

	/** Metering value */
	public static final int DPT_METERING_VALUE_MINOR = 1;

	/**
	 * Creates a metering value datapoint object with the specified values.
	 */
	public DPTMeteringValue(long countVal, int valInfField, int statusCommand) {
		super(229, DPT_METERING_VALUE_MINOR);
		// Six bytes: count value in bytes 0 to 3 big-endian, value information field in byte 4,
		// status command in byte 5.
		pduData = new byte[6];
		setCountVal(countVal);
		setValInfField(valInfField);
		setStatusCommand(statusCommand);
	}

	/**
	 * Creates a new metering value datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTMeteringValue(byte[] pdu) throws DPTException {
		super(pdu, 229, DPT_METERING_VALUE_MINOR);
	}

	public int getPDUBitsLength() {
		return 48;
	}

	/**
	 * Set the countVal value.
	 */
	public void setCountVal(long countVal) {
		// The check takes the signed 32-bit range, so only the low four bytes of the long are
		// needed; -1 is stored as FF FF FF FF.
		assertRange(-2.147483648E09, 2.147483647E09, countVal);
		pduData[3] = (byte) (countVal & 0xFF);
		pduData[2] = (byte) ((countVal >> 8) & 0xFF);
		pduData[1] = (byte) ((countVal >> 16) & 0xFF);
		pduData[0] = (byte) ((countVal >> 24) & 0xFF);
	}


	/**
	 * Set the valInfField value.
	 */
	public void setValInfField(int valInfField) {
		assertRange(0, 127, valInfField);
		// The range check keeps this at 0 to 127, so the unmasked read in getValInfField stays
		// non-negative.
		pduData[4] = (byte) valInfField;
	}

	/**
	 * Set the statusCommand value.
	 */
	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		pduData[5] = (byte) (statusCommand & 0xFF);
	}

	/**
	 * Return the countVal value.
	 */
	public long getCountVal() {
		// The shifts are done in int, so a value with the top bit set comes back negative before
		// widening; FF FF FF FF reads as -1.
		return ((pduData[0] & 0xFF) << 24)| ((pduData[1] & 0xFF) << 16) | ((pduData[2] & 0xFF) << 8) | (pduData[3] & 0xFF);
	}

	/**
	 * Return the statusCommand value.
	 */
	public int getStatusCommand() {
		return pduData[5] & 0xFF;
	}

	/**
	 * Return the valInfField value.
	 */
	public int getValInfField() {
		return pduData[4];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTMeteringValue (");
		toStringCommon(sb).append("countVal = ").append(getCountVal()).append(", ");
		sb.append("valInfField = ").append(getValInfField()).append(", ");
		sb.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}

}
