package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - power: 0,0 .. 6553,5 kW<br>
 *  - statusCommand <br>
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
public class DPTPowerKWZ extends AbstractDPT {

	/** Power in kW */
	public static final int DPT_POWERKW_Z_MINOR = 14;

	/**
	 * Creates a KWZ datapoint object with the specified values.
	 */
	public DPTPowerKWZ(int power, int statusCommand) {
		super(203, DPT_POWERKW_Z_MINOR);
		// Three bytes: power in bytes 0 and 1 big-endian, status command in byte 2.
		pduData = new byte[3];
		setPower(power);
		setStatusCommand(statusCommand);
	}

	/**
	 * Creates a new KWZ datapoint object with the specified datapoint data.
	 * @param pdu a data stream that conforms to this datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTPowerKWZ(byte[] pdu) throws DPTException {
		super(pdu, 203, DPT_POWERKW_Z_MINOR);
	}

	public int getPDUBitsLength() {
		return 24;
	}

	/**
	 * Set the power value.
	 */
	public void setPower(int power) {
		// Short.MAX_VALUE*2+1 is 65535, the largest unsigned 16-bit value, so power 65535 is
		// stored as FF FF.
		assertRange(0, Short.MAX_VALUE*2+1, power);
		pduData[1] = (byte) (power & 0xFF);
		pduData[0] = (byte) ((power >> 8) & 0xFF);
	}

	/**
	 * Set the statusCommand value.
	 */
	public void setStatusCommand(int statusCommand) {
		// Values outside 0 to 255 are rejected, so the third byte holds the whole command.
		assertRange(0, 255, statusCommand);
		pduData[2] = (byte) (statusCommand & 0xFF);
	}

	/**
	 * Return the power value.
	 */
	public int getPower() {
		 // Masking both bytes gives an unsigned result, so FF FF reads as 65535 rather than -1.
		 return ((pduData[0] << 8) & 0xFF00)| (pduData[1] & 0xFF);
	}

	/**
	 * Return the statusCommand bits.
	 */
	public int getStatusCommand() {
		return pduData[2] & 0xFF;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTPowerKWZ (");
		toStringCommon(sb).append("power = ").append(getPower()).append(", ");
		sb.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}

}
