package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Represents an unsigned 16 bit value (recipient class None).
 * </p>
 * 
 * <p>
 * This class is used for various datapoint types with different DPT main types.
 * </p>
 * 
 */
public class UINT16 extends AbstractDPT {

    /**
     * Creates a UINT16 instance from the specified value and minor type.
     * 
     * @param value the value
     * @param minorType the minor type
     * @throws IllegalArgumentException if the value is out of range
     */
    public UINT16(int value, int minorType) {
        super(264, minorType);
        pduData = new byte[2];
        setValue(value);
    }

    /**
     * Creates a UINT16 instance from the specified value.
     * 
     * @param value the value
     * @throws IllegalArgumentException if the value is out of range
     */
    public UINT16(int value) {
        this(value, -1);
    }

    /**
     * Creates a UINT16 instance from the specified PDU data and minor type.
     * 
     * @param pdu the PDU data
     * @param minorType the minor type
     * @throws DPTException if the PDU data is invalid
     * @see #setPDU(byte[])
     */
    public UINT16(byte[] pdu, int minorType) throws DPTException {
        super(pdu, 264, minorType);
    }

    public final int getPDUBitsLength() {
        return 16;
    }

    /**
     * Returns the unsigned 16 bit value.
     * 
     * @return the value (range 0-65535)
     * @see #setValue(int)
     */
    public int getValue() {
        // Byte 0 is the high byte, so 0x1234 is stored as 12 34, big-endian like the other
        // types here.
        return (pduData[0] << 8 | pduData[1] & 0xFF) & 0xFFFF;
    }

    /**
     * Sets the unsigned 16 bit value.
     * 
     * @param value the value
     * @throws IllegalArgumentException if the value is out of range
     * @see #getValue()
     */
    public void setValue(int value) {
        // Values outside 0..65535 throw before either byte is written.
        assertRange(0, 65535, value);
        pduData[0] = (byte) (value >> 8 & 0xFF);
        pduData[1] = (byte) (value & 0xFF);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UINT16 (");
        toStringCommon(sb).append("value = ").append(getValue());
        sb.append(')');

        return sb.toString();
    }
}
