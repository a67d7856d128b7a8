package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class defines the DPT 213.101 (DPT_TempDHWSetPSet).
 * This is a 64 bit PDU.
 * <p>
 * Bit field coding:
 * <p>
 * <code>
 *   byte 0 - 1: TEMP_SETP_LEGIO_PROTECT
 *   byte 2 - 3: TEMP_SETP_NORMAL
 *   byte 4 - 5: TEMP_SETP_REDUCED
 *   byte 6 - 7: TEMP_SETP_OFF_FROST_PROTECT
 * </code>
 *
 */
public class DPTTempDHWSetpSet extends AbstractDPT {

    /** Minor type for this DPT. */
    public static final int DPT_TEMPDHW_SETP_SET_MINOR = 101;

    /**
     * Creates new
     * DPTTemperatureDomesticHotWaterSetpointSet.
     *
     * @param tempSetpLegioProtect the temperatureSetpointLegioProtect
     * @param tempSetpNormal the temperatureSetpointNormal
     * @param tempSetpReduced the temperatureSetpointReduced
     * @param tempSetpOffFrostProtect the temperatureSetpointOffAndFrostProtect
     */
    public DPTTempDHWSetpSet(int tempSetpLegioProtect, int tempSetpNormal, int tempSetpReduced,
            int tempSetpOffFrostProtect) {
        super(213, DPT_TEMPDHW_SETP_SET_MINOR);
        // Eight zeroed bytes, holding four big-endian 16-bit setpoints in the order of the class
        // comment.
        pduData = new byte[8];
        setTempSetpLegioProtect(tempSetpLegioProtect);
        setTempSetpNormal(tempSetpNormal);
        setTempSetpReduced(tempSetpReduced);
        setTempSetpOffFrostProtect(tempSetpOffFrostProtect);
    }

    /**
     * Creates new DPTTemperatureDomesticHotWaterSetpointSet from the PDU.
     *
     * @param pdu the PDU
     * @throws DPTException in case of wrong types.
     */
    public DPTTempDHWSetpSet(byte pdu[]) throws DPTException {
        super(pdu, 213, DPT_TEMPDHW_SETP_SET_MINOR);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 64;
    }

    /**
     * Sets the temperatureSetpointLegioProtect.
     *
     * @param tempSetpLegioProtect the temperature
     */
    public void setTempSetpLegioProtect(int tempSetpLegioProtect) {
        // Raw units are 1/50 degree; 3000 stands for 60.0 degrees.
        float tempFloat = ((float) tempSetpLegioProtect / (float) 50);
        // Allowed values: [-273 - 655.34]
        assertRange(-273.0, 655.34, tempFloat);
        pduData[1] = (byte) (tempSetpLegioProtect & 0xFF);
        pduData[0] = (byte) ((tempSetpLegioProtect >> 8) & 0xFF);
    }

    /**
     * Sets the temperatureSetpointNormal.
     *
     * @param tempSetpNormal the temperature
     */
    public void setTempSetpNormal(int tempSetpNormal) {
        // Unlike the Legio setter, this check adds 273 after scaling, so the range that is
        // accepted differs from the one used for the Legio setpoint.
        float tempFloat = ((float) tempSetpNormal / (float) 50) + 273;
        // Allowed values: [-273 - 655.34]
        assertRange(-273.0, 655.34, tempFloat);
        pduData[3] = (byte) (tempSetpNormal & 0xFF);
        pduData[2] = (byte) ((tempSetpNormal >> 8) & 0xFF);
    }

    /**
     * Sets the temperatureSetpointReduced.
     *
     * @param tempSetpReduced the temperature
     */
    public void setTempSetpReduced(int tempSetpReduced) {
        // The same +273 offset is added before the range check as in the Normal setpoint.
        float tempFloat = ((float) tempSetpReduced / (float) 50) + 273;
        // Allowed values: [-273 - 655.34]
        assertRange(-273.0, 655.34, tempFloat);
        pduData[5] = (byte) (tempSetpReduced & 0xFF);
        pduData[4] = (byte) ((tempSetpReduced >> 8) & 0xFF);
    }

    /**
     * Sets the temperatureSetpointOffAndFrostProtect.
     *
     * @param tempSetpOffFrostProtect the temperature
     */
    public void setTempSetpOffFrostProtect(int tempSetpOffFrostProtect) {
        // The same +273 offset is added before the range check as in the Normal setpoint.
        float tempFloat = ((float) tempSetpOffFrostProtect / (float) 50) + 273;
        // Allowed values: [-273 - 655.34]
        assertRange(-273.0, 655.34, tempFloat);
        pduData[7] = (byte) (tempSetpOffFrostProtect & 0xFF);
        pduData[6] = (byte) ((tempSetpOffFrostProtect >> 8) & 0xFF);
    }

    /**
     * Gets the temperatureSetpointLegioProtect.
     *
     * @return the temperature
     */
    public int getTempSetpLegioProtect() {
        // The result is signed, so a stored -100 (FF 9C) reads back as -100, like the signed
        // getters in the other classes.
        return (pduData[0] << 8) | (pduData[1] & 0xFF);
    }

    /**
     * Gets the temperatureSetpointNormal.
     *
     * @return the temperature
     */
    public int getTempSetpNormal() {
        return (pduData[2] << 8) | (pduData[3] & 0xFF);
    }

    /**
     * Gets the temperatureSetpointReduced.
     *
     * @return the temperature
     */
    public int getTempSetpReduced() {
        return (pduData[4] << 8) | (pduData[5] & 0xFF);
    }

    /**
     * Gets the temperatureSetpointOffAndFrostProtect.
     *
     * @return the temperature
     */
    public int getTempSetpOffFrostProtect() {
        return (pduData[6] << 8) | (pduData[7] & 0xFF);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(100);
        buf.append("DPTTempDHWSetpSet (");

        toStringCommon(buf)
                .append("tempSetpLegioProtect = ").append(getTempSetpLegioProtect()).append(", ")
                .append("tempSetpNormal = ").append(getTempSetpNormal()).append(", ")
                .append("tempSetpReduced = ").append(getTempSetpReduced()).append(", ")
                .append("tempSetpOffFrostProtect = ").append(getTempSetpOffFrostProtect());
        buf.append(')');
        return buf.toString();
    }
}
