package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class represents "203.015. DPT_Atmospheric_Pressure_Z" datapoint type.
 * 
 */

public class DPTAtmPressureZ extends AbstractDPT {

	/**
	 * The minor type "203.015".
	 */
	public final static int DPT_ATMPRESSURE_ABS_Z_MINOR = 15;

	/**
	 * Creates a new DPT object setting its major and minor type appropriately
	 * and initializing all attributes to the specified values.
	 * 
	 * @param amtosphericPressure
	 *            Atmospheric pressure.
	 * @param statusCommand
	 *            Status and command.
	 * @throws IllegalArgumentException
	 *             If any attribute is not in the valid range.
	 */
	public DPTAtmPressureZ(int amtosphericPressure, int statusCommand) {
		super(203, DPT_ATMPRESSURE_ABS_Z_MINOR);
		// Three bytes: pressure as a big-endian 16-bit value in bytes 0 and 1, then status and
		// command in byte 2.
		pduData = new byte[3];
		setAtmosphericPressure(amtosphericPressure);
		setStatusCommand(statusCommand);
	}

	/**
	 * Creates a new DPT object from the specified PDU data. The object's minor
	 * type and other attributes are initialized from this data. The PDU length
	 * is checked to be that of a valid DPT object, but the correctness of other
	 * attributes is not checked.
	 * 
	 * @param pdu
	 *            The specified PDU.
	 * @throws DPTException
	 *             If PDU length is not appropriate for this DPT class.
	 */
	public DPTAtmPressureZ(byte[] pdu) throws DPTException {
		super(pdu, 203, DPT_ATMPRESSURE_ABS_Z_MINOR);
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		return 24;
	}

	/**
	 * Sets the <i>atmospheric pressure</i> value.
	 * 
	 * @param atmosphericPressure
	 *            The atmospheric pressure value.
	 */
	public void setAtmosphericPressure(int atmosphericPressure) {
		// The raw value is divided by 20 before the check, so raw values 0 to 24000 pass; 24000
		// maps to 1200.0.
		assertRange(0.0, 1200.0, atmosphericPressure / 20.0f);
		pduData[1] = (byte) (atmosphericPressure & 0xFF);
		// The high byte goes first; 24000 is 0x5DC0, stored as 0x5D then 0xC0.
		pduData[0] = (byte) ((atmosphericPressure >> 8) & 0xFF);
	}

	/**
	 * Sets the <i>status and command</i> value.
	 * 
	 * @param statusCommand
	 *            The status and command value.
	 */
	public void setStatusCommand(int statusCommand) {
		assertRange(0, 0xFF, statusCommand);
		pduData[2] = (byte) (statusCommand & 0xFF);
	}

	/**
	 * Returns the <i>atmospheric pressure</i> value.
	 * 
	 * @return The atmospheric pressure value.
	 */
	public int getAtmosphericPressure() {
		// Both bytes are masked to unsigned before joining, so 0x5D, 0xC0 reads back as 24000.
		return ((pduData[0] << 8) & 0xFF00) | (pduData[1] & 0xFF);
	}

	/**
	 * Returns the <i>status and command</i> value.
	 * 
	 * @return The status and command value.
	 */
	public int getStatusCommand() {
		return pduData[2] & 0xFF;
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPTAtmPressureZ (");
		toStringCommon(sb).append("atmosphericPressure = ").append(getAtmosphericPressure()).append("statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
}
