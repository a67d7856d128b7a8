package com.zalnoren.mbs.services.knx.dpt;

/**
 *
 * This class defines the
 * DPTTemperatureHVACAbsoluteNext.
 * This is a 32 bit PDU.
 * <p>
 * <code>
 *      D31 D30 D29 D28 D27 D26 D25 D24 D23 D22 D21 D20 D19 D18 D17 D16
 *   16 D15 D14 D13 D12 D11 D10 D9  D8  D7  D6  D5  D4  D3  D2  D1  D0
 * +-------------------------------+-------------------------------+
 * |          DELAY_TIME           |              TEMP             |
 * +-------------------------------+-------------------------------+
 *                       |                               |
 *                       |-------------------------------|-- TEMP
 *                       |
 *                       |---------------------------------- DELAY_TIME
 * </code>
 *
 */
public class DPTTempHVACAbsNext extends AbstractDPT {
    /** Minor type for this DPT. */
    public static final int DPT_TEMP_HVAC_ABSNEXT_MINOR = 0x64;

    /**
     * Creates new DPTTemperatureHVACAbsoluteNext.
     *
     * @param delayTime the delayTime.
     * @param temp the temperature.
     */
    public DPTTempHVACAbsNext(int delayTime, int temp) {
        super(220,  DPT_TEMP_HVAC_ABSNEXT_MINOR);
        // Four zeroed bytes: the delay goes in bytes 0 and 1 and the temperature in bytes 2 and 3,
        // following the diagram.
        pduData = new byte[4];
        setDelayTime(delayTime);
        setTemp(temp);
    }

    /**
     * Creates new DPTTemperatureHVACAbsoluteNext from the PDU.
     *
     * @param pdu the pdu
     * @exception DPTException in case of wrong PDU and issues with type.
     */
    public DPTTempHVACAbsNext(byte pdu[]) throws DPTException {
        super(pdu, 220, DPT_TEMP_HVAC_ABSNEXT_MINOR);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 32;
    }

    /**
     * Gets the delayTime.
     *
     * @return the delayTime.
     */
    public int getDelayTime() {
        // Both bytes are masked, so the delay is unsigned, from 0 to 65535.
        return (((pduData[0] & 0xFF) << 8) | (pduData[1] & 0xFF));
    }

    /**
     * Sets the delayTime.
     *
     * @param delayTime the delayTime.
     */
    public void setDelayTime(int delayTime) {
        // The delay has to fit into 16 unsigned bits.
        assertRange(0, 0xFFFF, delayTime);
        pduData[1] = (byte) (delayTime & 0xFF);
        pduData[0] = (byte) ((delayTime >> 8) & 0xFF);
    }

    /**
     * Sets the temperature.
     *
     * @param temp the temperature.
     */
    public void setTemp(int temp) {
        // Raw value in 1/50 degree steps; -500 stands for -10.0 degrees.
        float tempFloat = ((float) temp / (float) 50);
        // Allowed values: [-273 - 655.343]
        assertRange(-273.0, 655.343, tempFloat);
        // A cast to byte keeps the low 8 bits, which matches masking with 0xFF.
        pduData[3] = (byte) (temp);
        pduData[2] = (byte) (temp >> 8);
    }

    /**
     * Gets the temperature.
     *
     * @return the temperature.
     */
    public int getTemp() {
        // The high byte is left signed, so the temperature reads back with its sign; FE 0C gives
        // -500.
        return (pduData[2] << 8) | (pduData[3] & 0xFF);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(50);
        buf.append("DPTTempHVACAbsNext (");

        toStringCommon(buf)
        .append("delayTime = ").append(getDelayTime()).append(", ")
        .append("temp = ").append(getTemp());
        buf.append(')');
        return buf.toString();
    }
}
