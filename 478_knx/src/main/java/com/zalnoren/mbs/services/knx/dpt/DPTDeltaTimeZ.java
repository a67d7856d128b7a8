package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes 16 bit delta time (signed) in milliseconds, 10 milliseconds,
 * 100 milliseconds, seconds, minutes or hours and 8 bit status/command flags
 */
public class DPTDeltaTimeZ extends AbstractDPT {

    /**
     * Same minor numbering as DPTDeltaTime; -1 is used when no unit is given.
     */
    public static final int DPT_DELTATIME_MSEC_Z  = 2;
    public static final int DPT_DELTATIME_10MSEC_Z  = 3;
    public static final int DPT_DELTATIME_100MSEC_Z  = 4;
    public static final int DPT_DELTATIME_SEC_Z  = 5;
    public static final int DPT_DELTATIME_MIN_Z  = 6;
    public static final int DPT_DELTATIME_HRS_Z  = 7;

    /**
     * Creates DPTDeltaTimeZ from the specified delta time and status/command
     * values.
     *
     * @throws IllegalArgumentException
     *             if deltaTime is smaller than -32768 or greater than 32767,
     *             or statusCommand is smaller than 0 or greater than 255
     */
    public DPTDeltaTimeZ(int deltaTime, int statusCommand, int minorType) {
        // Main type 205; byte 0 and 1 hold the signed delta time, high byte first, and byte 2
        // holds the status/command flags.
        super(205, minorType);
        pduData = new byte[3];
        
        setDeltaTime(deltaTime);
        setStatusCommand(statusCommand);
    }

    /**
     * Creates DPTDeltaTimeZ extended with the date received.
     *
     * @see #DPTDeltaTimeZ(int, int, int)
     */
    public DPTDeltaTimeZ(int deltaTime, int statusCommand) {
        this(deltaTime, statusCommand, -1);
    }

    /**
     * Creates DPTDeltaTimeZ from pduData.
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
    public DPTDeltaTimeZ(byte[] pduData, int minorType) throws DPTException {
        super(pduData, 205, minorType);
    }

    /**
     * Creates DPTDeltaTimeZ from pduData.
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
    public DPTDeltaTimeZ(byte[] pduData) throws DPTException {
        this(pduData, -1);
    }

    public int getPDUBitsLength() {
        return 24;
    }

    /**
     * Sets the delta time value.
     * 
     * @throws IllegalArgumentException
     *             if specified time value is smaller than -32768 or bigger than
     *             32767
     */
    public void setDeltaTime(int value) {
        assertRange(-0x8000, 0x7FFF, value);
        pduData[1] = (byte) (value & 0xFF);
        // -2 is stored as 0xFF 0xFE.
        pduData[0] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Sets the status and the command value.
     * 
     * @throws IllegalArgumentException
     *             if specified value is smaller than 0 or bigger than 255
     */
    public void setStatusCommand(int value) {
        assertRange(0, 0xFF, value);
        pduData[2] = (byte) (value & 0xFF);
    }

    /**
     * @return the delta time value
     */
    public int getDeltaTime() {
        // pduData[0] is sign-extended before the shift, so the sign comes back: 0xFF 0xFE reads as
        // -2. The low byte is masked so it cannot spread sign bits.
        return (pduData[0] << 8) | (pduData[1] & 0xFF);
    }

    /**
     * @return the status and the command value
     */
    public int getStatusCommand() {
        // Masked so 0x80 and above read as 128 to 255, not as negatives.
        return (pduData[2] & 0xFF);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);
        sb.append("DPTDeltaTimeZ (");
        toStringCommon(sb).append("deltaTime = ").append(getDeltaTime())
        .append(", ").append("statusCommand = ").append(getStatusCommand());
        sb.append(')');
        return sb.toString();
    }
}
