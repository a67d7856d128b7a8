package com.zalnoren.mbs.services.knx.dpt;

/**
 * Represents a 5-bit unsigned integer.
 * 
 */
public class UINT5 extends UINT1 {

    /** The bits. */
    private static final int BITS = 5;

    /**
     * Creates a UINT instance from the specified value and minor type.
     * 
     * @param value the value
     * @param minorType the minor type
     * @throws IllegalArgumentException if the value is out of range
     */
    public UINT5(int value, int minorType) {
        // Major type 260, width 5 bits; setValue accepts only 0..31.
        super(260, minorType, BITS);
        setValue(value);
    }

    /**
     * Creates a UINT instance from the specified value.
     * 
     * @param value the value
     * @throws IllegalArgumentException if the value is out of range
     */
    public UINT5(int value) {
        this(value, -1);
    }

    /**
     * Creates a UINT instance from the specified PDU data and minor type.
     * 
     * @param pdu the PDU data
     * @param minorType the minor type
     * @throws DPTException if the PDU data is invalid
     * @see #setPDU(byte[])
     */
    public UINT5(byte[] pdu, int minorType) throws DPTException {
        // The inherited constructor allocates the one-byte buffer; a null PDU leaves it at 0.
        super(260, minorType, BITS);
        if (pdu != null) {
            setPDU(pdu);
        }
    }

}
