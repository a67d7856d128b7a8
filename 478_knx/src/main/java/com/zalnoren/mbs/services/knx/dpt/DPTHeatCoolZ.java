package com.zalnoren.mbs.services.knx.dpt;

/**
 * Range:<br>
 *  - heatCool:<br>
 *     false = Cooling<br>
 *     true = Heating<br>
 *  - statusCommand<br>
 *   	<  0  0  0  0  0  0  0  0   Cool<br>
 *    	<  0  0  0  0  0  0  0  1   Heat<br>
 *    	<  0  0  0  0  0  0  1  1   No demand<br>
 *    	<  0  0  0  0  0  1  X  X   X = don't care
 *   <br><br>
 */
public class DPTHeatCoolZ extends AbstractDPT {

	/** Generic heat/cool with on/off commando */
	public static final int DPT_HEAT_COOL_Z_MINOR = 100;

	/**
	 * Creates a heat/cool datapoint object with the specified values.
	 */
	public DPTHeatCoolZ(boolean heatCool, int statusCommand) {
		super(200, DPT_HEAT_COOL_Z_MINOR);
		// The two-byte buffer must exist before the setters run, because each setter writes
		// straight into it.
		pduData = new byte[2];
		setHeatCool(heatCool);
		setStatusCommand(statusCommand);
	}

	/**
	 * Creates a new heat/cool datapoint object with the specified datapoint
	 * data.
	 * @param pdu a data stream that conforms to this
	 *    datapoint type
	 * @throws DPTException if the PDU is incorrect
	 */
	public DPTHeatCoolZ(byte[] pdu) throws DPTException {
		super(pdu, 200, DPT_HEAT_COOL_Z_MINOR);
	}

	public int getPDUBitsLength() {
		return 16;
	}

	/**
	 * Set the heatCool bit.
	 */
	public void setHeatCool(boolean heatCool) {
		// Only bit 0 of the first byte is touched, so the other bits of that byte keep their
		// values.
		pduData[0] = setBit(pduData[0], 0, heatCool);
	}

	/**
	 * Set the statusCommand value.
	 */
	public void setStatusCommand(int statusCommand) {
		// Values outside 0 to 255 are rejected before the write, so the byte always holds the full
		// unsigned command.
		assertRange(0, 255, statusCommand);
		pduData[1] = (byte) (statusCommand & 0xFF);
	}

	/**
	 * Return the heatCool bit.
	 */
	public boolean isHeatCool() {
		return isBitSet(pduData[0], 0);
	}

	/**
	 * Return the statusCommand bits.
	 */
	public int getStatusCommand() {
		// Masking with 0xFF turns the signed byte back into 0 to 255, so a stored 0xFF reads as
		// 255, not -1.
		return pduData[1] & 0xFF;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTHeatCoolZ (");
		toStringCommon(sb).append("heatCool = ").append(isHeatCool()).append(", ");
		sb.append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
}
