package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class represents "207.104. DPT_ActPosDem_Abs" datapoint type.
 * 
 */

public class DPTActPosDemAbs extends AbstractDPT {

	/**
	 * The minor type "207.104".
	 */
	public final static int DPT_ACTPOSDEM_ABS_MINOR = 104;

	/**
	 * Creates a new DPT object setting its major and minor type appropriately
	 * and initializing all attributes to the specified values.
	 * 
	 * @param actPosDem
	 *            Actual position demand.
	 * @param demValid
	 *            Demand valid.
	 * @param absLoadPriority
	 *            Absolute load priority.
	 * @param shiftLoadDem
	 *            Shift load demand.
	 * @param emergDem
	 *            Emergency demand.
	 * @throws IllegalArgumentException
	 *             If any attribute is not in the valid range.
	 */
	public DPTActPosDemAbs(int actPosDem, boolean demValid, boolean absLoadPriority, boolean shiftLoadDem, boolean emergDem) {
		super(207, DPT_ACTPOSDEM_ABS_MINOR);
		// Two bytes: position demand in byte 0 and four flags in the low bits of byte 1.
		pduData = new byte[2];
		setActPosDem(actPosDem);
		setDemValid(demValid);
		setAbsLoadPriority(absLoadPriority);
		setShiftLoadDem(shiftLoadDem);
		setEmergDem(emergDem);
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
	public DPTActPosDemAbs(byte[] pdu) throws DPTException {
		super(pdu, 207, DPT_ACTPOSDEM_ABS_MINOR);
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		return 16;
	}

	/**
	 * Sets the <i>actual position demand</i> attribute.
	 * 
	 * @param actPosDem
	 *            The actual position demand.
	 */
	public void setActPosDem(int actPosDem) {
		// Only 0 to 100 is accepted, so the stored byte never reaches the sign bit.
		assertRange(0, 100, actPosDem);
		pduData[0] = (byte) (actPosDem & 0xFF);
	}

	/**
	 * Sets the <i>demand valid</i> attribute.
	 * 
	 * @param demValid
	 *            The demand valid flag.
	 */
	public void setDemValid(boolean demValid) {
		// The flags occupy bits 0 to 3 of byte 1 and each setter leaves the other bits untouched.
		pduData[1] = setBit(pduData[1], 0, demValid);
	}

	/**
	 * Sets the <i>absolute load priority</i> attribute.
	 * 
	 * @param absLoadPriority
	 *            The absolute load priority.
	 */
	public void setAbsLoadPriority(boolean absLoadPriority) {
		pduData[1] = setBit(pduData[1], 1, absLoadPriority);
	}

	/**
	 * Sets the <i>shift load demand</i> attribute.
	 * 
	 * @param shiftLoadDem
	 *            The shift load demand.
	 */
	public void setShiftLoadDem(boolean shiftLoadDem) {
		pduData[1] = setBit(pduData[1], 2, shiftLoadDem);
	}

	/**
	 * Sets the <i>emergency demand</i> attribute.
	 * 
	 * @param emergDem
	 *            The emergency demand.
	 */
	public void setEmergDem(boolean emergDem) {
		pduData[1] = setBit(pduData[1], 3, emergDem);
	}

	/**
	 * Returns the <i>actual position demand</i> attribute.
	 * 
	 * @return The actual position demand value.
	 */
	public int getActPosDem() {
		// Masking with 0xFF reads the byte as unsigned, so values decoded from a PDU above 127 are
		// not negative.
		return pduData[0] & 0xFF;
	}

	/**
	 * Returns the <i>demand valid</i> attribute.
	 * 
	 * @return The demand valid value.
	 */
	public boolean isDemValid() {
		return isBitSet(pduData[1], 0);
	}

	/**
	 * Returns the <i>absolute load priority</i> attribute.
	 * 
	 * @return The absolute load priority value.
	 */
	public boolean isAbsLoadPriority() {
		return isBitSet(pduData[1], 1);
	}

	/**
	 * Returns the <i>shift load demand</i> attribute.
	 * 
	 * @return The shift load demand value.
	 */
	public boolean isShiftLoadPriority() {
		// This reads the shift load demand bit written by setShiftLoadDem.
		return isBitSet(pduData[1], 2);
	}

	/**
	 * Returns the <i>emergency demand</i> attribute.
	 * 
	 * @return The emergency demand value.
	 */
	public boolean isEmergDem() {
		return isBitSet(pduData[1], 3);
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTActPosDemAbs (");
		toStringCommon(sb).append("actPosDem = ").append(getActPosDem()).append(", ").append("demValid = ").append(isDemValid()).append(", ")
		        .append("absLoadPriority = ").append(isAbsLoadPriority()).append(", ").append("shiftLoadPriority = ")
		        .append(isShiftLoadPriority()).append(", ").append("emergDem = ").append(isEmergDem());
		sb.append(')');
		return sb.toString();
	}
}
