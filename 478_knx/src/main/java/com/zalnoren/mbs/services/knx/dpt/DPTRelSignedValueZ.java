package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 * - relValue: -100 to 100 %<br>
 * - statusCommand <br>
 *  - input<br>
 *   	<  0  0  0  0  0  0  0  0   no value present<br>
 *    	<  0  0  0  0  0  0  0  1   at least one new value has been sent since the last reading was taken<br>
 *    	<  0  0  0  0  0  0  1  1   telegram contains value<br>
 *    	<  0  0  0  1  0  0  0  0   read-warning, battery status low or invalid measurement<br>
 *    	<  0  0  0  1  0  0  1  0   read-warning, exception, manipulation<br>
 *  - output:<br>
 *  	<  0  0  0  0  0  0  0  0   no action required<br>
 *  	<  0  0  0  0  0  0  0  1   read value<br>
 *  	<  0  0  0  0  0  0  1  0   clear value<br>
 *  	<  0  0  0  0  0  1  0  0   store value<br>
 *  	<  0  0  1  0  0  0  0  0   clear exception and warning flags
 *  <br><br>
 */
public class DPTRelSignedValueZ extends AbstractDPT {

	/** KWZ signed relative value in % */
	public static final int DPT_REL_SIGNEDVALUE_Z_MINOR = 1;

	/**
	 * Creates a relative signed value datapoint object with the specified values.
	 */
	public DPTRelSignedValueZ(byte relValue, int statusCommand) {
		super(204, DPT_REL_SIGNEDVALUE_Z_MINOR);
		// Two bytes: signed relative value in byte 0 and status command in byte 1.
		pduData = new byte[2];
		setRelValue(relValue);
		setStatusCommand(statusCommand);
	}

	/**
	 * Creates a new relative signed value datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTRelSignedValueZ(byte[] pdu) throws DPTException {
		super(pdu, 204, DPT_REL_SIGNEDVALUE_Z_MINOR);
	}

	public int getPDUBitsLength() {
		return 16;
	}

	/**
	 * Set the relValue value.
	 */
	public void setRelValue(byte relValue) {
		// A byte can hold -128 to 127, but only -100 to 100 is accepted.
		assertRange(-100, 100, relValue);
		pduData[0] = relValue;
	}

	/**
	 * Set the statusCommand value.
	 */
	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		pduData[1] = (byte) (statusCommand & 0xFF);
	}

	/**
	 * Return the relValue value.
	 */
	public byte getRelValue() {
		// Returned unmasked, so negative percentages keep their sign.
		return pduData[0];
	}

	/**
	 * Return the statusCommand bits.
	 */
	public int getStatusCommand() {
		return pduData[1] & 0xFF;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPTRelSignedValueZ (");
		toStringCommon(sb).append("relValue = ").append(getRelValue()).append(", ");
		sb.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}

}
