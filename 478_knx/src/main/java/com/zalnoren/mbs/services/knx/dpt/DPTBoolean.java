package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class represents "1.xxx" datapoint types.
 * 
 */

public class DPTBoolean extends AbstractDPT {

	/**
	 * The minor type "1.001".
	 */
	public final static int DPT_SWITCH = 1;

	/**
	 * The minor type "1.002".
	 */
	public final static int DPT_BOOL = 2;

	/**
	 * The minor type "1.003".
	 */
	public final static int DPT_ENABLE = 3;

	/**
	 * The minor type "1.004".
	 */
	public final static int DPT_RAMP = 4;

	/**
	 * The minor type "1.005".
	 */
	public final static int DPT_ALARM = 5;

	/**
	 * The minor type "1.006".
	 */
	public final static int DPT_BINARYVALUE = 6;

	/**
	 * The minor type "1.007".
	 */
	public final static int DPT_STEP = 7;

	/**
	 * The minor type "1.008".
	 */
	public final static int DPT_UPDOWN = 8;

	/**
	 * The minor type "1.009".
	 */
	public final static int DPT_OPENCLOSE = 9;

	/**
	 * The minor type "1.010".
	 */
	public final static int DPT_START = 10;

	/**
	 * The minor type "1.011".
	 */
	public final static int DPT_STATE = 11;

	/**
	 * The minor type "1.012".
	 */
	public final static int DPT_INVERT = 12;

	/**
	 * The minor type "1.013".
	 */
	public final static int DPT_DIMSENDSTYLE = 13;

	/**
	 * The minor type "1.014".
	 */
	public final static int DPT_INPUTSOURCE = 14;

	/**
	 * The minor type "1.015".
	 */
	public final static int DPT_RESET = 15;

	/**
	 * The minor type "1.016".
	 */
	public final static int DPT_ACK = 16;

	/**
	 * The minor type "1.017".
	 */
	public final static int DPT_TRIGGER = 17;

	/**
	 * The minor type "1.018".
	 */
	public final static int DPT_OCCUPANCY = 18;

	/**
	 * The minor type "1.019".
	 */
	public final static int DPT_WINDOW_DOOR = 19;

	/**
	 * The minor type "1.021".
	 */
	public final static int DPT_LOGICALFUNCTION = 21;

	/**
	 * The minor type "1.022".
	 */
	public final static int DPT_SCENE_AB = 22;

	/**
	 * The minor type "1.023".
	 */
	public final static int DPT_SHUTTERBLINDS_MODE = 23;

	/**
	 * The minor type "1.100".
	 */
	public final static int DPT_HEAT_COOL = 100;

	/**
	 * Constructs a new DPT object setting major and minor type appropriately.
	 * 
	 * @param value
	 *            The value
	 * @param majorType
	 *            The DPT major type.
	 * @param minorType
	 *            The DPT minor type.
	 */
	protected DPTBoolean(boolean value, int majorType, int minorType) {
		super(majorType, minorType);
		// One byte holding the value in bit 0.
		pduData = new byte[] { value ? (byte) 1 : 0 };
	}

	/**
	 * Constructs a new DPT object setting its major type to "1" and
	 * initializing its minor type to a value.
	 * 
	 * @param value
	 *            The boolean value.
	 * @param minorType
	 *            One of the "DPT_*" constants.
	 */
	public DPTBoolean(boolean value, int minorType) {
		// DPT_SWITCH equals 1, so it is passed here as the major type.
		this(value, DPT_SWITCH, minorType);
	}

	/**
	 * Constructs a new DPT object setting its major type to "1", its minor
	 * type to -1 and setting the value to <code>value</code> parameter.
	 * 
	 * @param value
	 *            The boolean value.
	 */
	public DPTBoolean(boolean value) {
		// Minor type -1 is used when no specific 1.xxx subtype is given.
		this(value, DPT_SWITCH, -1);
	}

	/**
	 * Constructs a new DPT object setting major type to the specified and
	 * initializing the attributes from an encoded PDU.
	 * 
	 * @param pdu
	 *            The specified PDU.
	 * @param majorType
	 *            The major type of the DPT.
	 * @param minorType
	 *            The minor type of the DPT.
	 * @throws DPTException
	 *             If the major or minor type are incorrect or the length of the
	 *             specified PDU is wrong.
	 */
	protected DPTBoolean(byte[] pdu, int majorType, int minorType) throws DPTException {
		super(pdu, majorType, minorType);
	}

	/**
	 * Constructs a new DPT object from the specified PDU. The major type is set
	 * to "1".
	 * 
	 * @param pdu
	 *            The specified PDU.
	 * @param minorType
	 *            The minor type.
	 * @throws DPTException
	 *             If the PDU is wrong.
	 */
	public DPTBoolean(byte[] pdu, int minorType) throws DPTException {
		this(pdu, DPT_SWITCH, minorType);
	}

	/**
	 * Constructs a new DPT object from the specified PDU. The major type is set
	 * to "1" and the minor type to -1.
	 * 
	 * @param pdu
	 *            The specified PDU.
	 * @throws DPTException
	 *             If the PDU is wrong.
	 */
	public DPTBoolean(byte[] pdu) throws DPTException {
		this(pdu, DPT_SWITCH, -1);
	}

	/**
	 * Returns the value of this DPT object.
	 * 
	 * @return The boolean value of this DPT object.
	 */
	public boolean getValue() {
		// Only bit 0 counts; other bits in a decoded byte are ignored.
		return isBitSet(pduData[0], 0);
	}

	/**
	 * Sets the value of this DPT object.
	 * 
	 * @param value
	 *            The new value.
	 */
	public void setValue(boolean value) {
		pduData[0] = setBit(pduData[0], 0, value);
	}

	@Override
	public Object getValueObject() {
		return Boolean.valueOf(getValue());
	}

	@Override
	public void setValueObject(Object o) throws DPTException {
		setValue(((Boolean) o).booleanValue());
	}

	/*
	 * (Overrides super).
	 */
	public int getPDUBitsLength() {
		// The payload is one bit even though the buffer is a whole byte.
		return 1;
	}

	/*
	 * (Overrides super).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPTBoolean (");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
}
