package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes 16 bit delta time (signed) in milliseconds, 10 milliseconds,
 * 100 milliseconds, seconds, minutes or hours.
 */
public class DPTDeltaTime extends AbstractDPT {

    /**
     * Minor types 2 to 7 name the unit; -1 is used when no unit is given.
     */
    public static final int DPT_DELTATIME_MSEC  = 2;
    public static final int DPT_DELTATIME_10MSEC  = 3;
    public static final int DPT_DELTATIME_100MSEC  = 4;
    public static final int DPT_DELTATIME_SEC  = 5;
    public static final int DPT_DELTATIME_MIN  = 6;
    public static final int DPT_DELTATIME_HRS  = 7;

    /**
     * Constructs a DPTDeltaTime with specified value.
     *
     * @param value
     *            the value to set
     * @param minorType
     *            must be in the range [DPT_DELTATIME_MSEC,
     *            DPT_DELTATIME_HRS] or -1
     * @throws IllegalArgumentException
     *             if value is smaller than -32768 or bigger than 32767
     */
    public DPTDeltaTime(int value, int minorType) {
        // Main type 8; the two-byte array must exist before setValue writes into it.
        super(8, minorType);
        pduData = new byte[2];
        setValue(value);
    }

    /**
     * Creates DPTDeltaTime extended with the date received.
     *
     * @see #DPTDeltaTime(int, int)
     */
    public DPTDeltaTime(int value) {
        this(value, -1);
    }

    /**
     * Creates DPTDeltaTime from pduData.
     *
     * @throws the
     *             PDU
     *             does not correspond to this DPT's main and minor type
     * @throws if
     *             the lengths of the PDU does not correspond to this DPT's PDU
     *             lengths of the
     *             specific minor type
     * @throws if
     *             the PDU's format is invalid
     * @throws if
     *             the specified minor type of DPT is different from -1
     *             and is smaller than 2 or bigger than 7
     */
    public DPTDeltaTime(byte[] pduData, int minorType)
            throws DPTException {
        super(pduData, 8, minorType);
    }

    /**
     * Creates DPTDeltaTime from pduData.
     *
     * @throws the
     *             PDU
     *             does not correspond to this DPT's main and minor type
     * @throws if
     *             the lengths of the PDU does not correspond to this DPT's PDU
     *             lengths of the
     *             specific minor type
     * @throws if
     *             the PDU's format is invalid
     */
    public DPTDeltaTime(byte[] pduData) throws DPTException {
        this(pduData, -1);
    }

    public int getPDUBitsLength() {
        return 16;
    }

    /**
     * Sets the delta value.
     *
     * @throws IllegalArgumentException
     *             if specified time value is smaller than -32768 or bigger than
     *             32767
     */
    public void setValue(int value) {
        // Two's complement, high byte first: -1 is stored as 0xFF 0xFF, 300 as 0x01 0x2C.
        assertRange(-0x8000, 0x7FFF, value);
        pduData[1] = (byte) (value & 0xFF);
        // The arithmetic shift keeps the sign, and the 0xFF mask keeps only the high byte.
        pduData[0] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * @return the delta value
     */
    public int getValue() {
        // combine both bytes into a signed value
        return (pduData[0] << 8) | (pduData[1] & 0xFF);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DPTDeltaTime (");
        toStringCommon(sb).append("value = ").append(getValue());
        sb.append(')');
        return sb.toString();
    }
}
