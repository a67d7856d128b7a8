package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class defines the DPT 209.103 (DPT_StatusWTC).
 * This is a 24 bit PDU.
 * <p>
 * Bit field coding:
 * <p>
 * <code>
 *   byte 0 - 1:   TEMP_WATER
 *   byte 2 bit 0: TEMP_WATER_Valid
 *   byte 2 bit 1: Fault
 *   byte 2 bit 2: CTRL_status
 * </code>
 *
 */
public class DPTStatusWTC extends AbstractDPT {
    /** Minor type for this DPT. */
    public static final int DPT_STATUS_WTC_MINOR = 103;

    /**
     * Creates new DPTStatusWTC.
     *
     * @param tempWater the temperature.
     * @param tempWaterValid the tempWaterValid.
     * @param fault the fault.
     * @param ctrlStatus the ctrlStatus.
     */
    public DPTStatusWTC(int tempWater, boolean tempWaterValid, boolean fault, boolean ctrlStatus) {
        super(209, DPT_STATUS_WTC_MINOR);
        // Three zeroed bytes: two for the temperature and one for the flag bits, which the setters
        // then fill in one by one.
        pduData = new byte[3];
        setTempWater(tempWater);
        setTempWaterValid(tempWaterValid);
        setFault(fault);
        setCtrlStatus(ctrlStatus);
    }

    /**
     * Creates new DPTStatusWTC from the PDU.
     *
     * @param pdu the PDU
     * @throws DPTException in case of wrong types.
     */
    public DPTStatusWTC(byte pdu[]) throws DPTException {
        super(pdu, 209, DPT_STATUS_WTC_MINOR);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 24;
    }

    /**
     * Returns the temperature.
     *
     * @return the temperature.
     */
    public int getTempWater() {
        // The high byte is not masked, so its sign carries into the int; bytes 0x FF 0x9C read
        // back as -100, which is -2.0 degrees at 50 steps per degree.
        return ((pduData[0] << 8) | (pduData[1] & 0xFF));
    }

    /**
     * Sets the temperature (valid value between -273 and 655.343 Celsius with 0.02 step).
     * @param temp the temperature.
     */
    public void setTempWater(int temp) {
        // The raw value is in 1/50 degree steps, so 1000 stands for 20.0 degrees; the range check
        // runs on the scaled value.
        float temperature = ((float) temp / (float) 50);
        // [-273 - 655.343]
        assertRange(-273.0, 655.343, temperature);
        // Only the low 16 bits are stored; the range check is what keeps the scaled value inside
        // the span that the two bytes can hold.
        pduData[1] = (byte) (temp & 0xFF);
        pduData[0] = (byte) ((temp >> 8) & 0xFF);
    }

    /**
     * Sets temperature valid.
     *
     * @param tempWaterValid the tempWaterValid.
     */
    public void setTempWaterValid(boolean tempWaterValid) {
        // The three flags share byte 2, so each setter touches only its own bit.
        pduData[2] = setBit(pduData[2], 0, tempWaterValid);
    }

    /**
     * Sets fault.
     *
     * @param fault the fault.
     */
    public void setFault(boolean fault) {
        pduData[2] = setBit(pduData[2], 1, fault);
    }

    /**
     * Sets the CtrlStatus.
     *
     * @param ctrlStatus the CtrlStatus.
     */
    public void setCtrlStatus(boolean ctrlStatus) {
        pduData[2] = setBit(pduData[2], 2, ctrlStatus);
    }

    /**
     * Checks whether the temperature is valid.
     *
     * @return valid true for valid, false otherwise.
     */
    public boolean isTempWaterValid() {
        return isBitSet(pduData[2], 0);
    }

    /**
     * Gets the fault.
     *
     * @return true if fault, false otherwise.
     */
    public boolean isFault() {
        return isBitSet(pduData[2], 1);
    }


    /**
     * Gets the CtrlStatus.
     *
     * @return true if CtrlStatus is set, false otherwise.
     */
    public boolean isCtrlStatus() {
        return isBitSet(pduData[2], 2);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(100);
        buf.append("DPTStatusWTC (");
        toStringCommon(buf)
                .append("tempWater = ").append(getTempWater()).append(", ")
                .append("tempWaterValid = ").append(isTempWaterValid()).append(", ")
                .append("fault = ").append(isFault()).append(", ")
                .append("ctrlStatus = ").append(isCtrlStatus());
        buf.append(')');
        return buf.toString();
    }
}
