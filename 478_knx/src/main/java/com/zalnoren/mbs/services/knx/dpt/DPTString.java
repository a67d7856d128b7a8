package com.zalnoren.mbs.services.knx.dpt;

import java.io.UnsupportedEncodingException;

/**
 * This class defines the DPT 16.000 (DPT_String_ASCII) and
 * DPT 16.001 (DPT_String_8859_1).
 * This is a 112 bit PDU. Terminator is '\0'.
 *
 */
public class DPTString extends AbstractDPT {
    /** Minor type ASCII.*/
    public static final int DPT_STRING_ASCII = 0x0000;
    /** Minor type ISO.*/
    public static final int DPT_STRING_8859_1 = 0x0001;
    /** StandardName.*/
    private static final String JAVA_ASCII = "US-ASCII";
    /** StandardName.*/
    private static final String JAVA_ISO_8859_1 = "ISO-8859-1";
    /** Empty.*/
    private static final String EMPTY = "";

    /**
     * Create new DPTString.
     *
     * @param value the value to set.
     * @param minType minor type.
     */
    public DPTString(String value, int minType) {
        super(16, minType);
        // The buffer is allocated here only for the constructor call; setValue replaces pduData
        // every time it is called.
        pduData = new byte[14];
        setValue(value);
    }

    /**
     * Create new ISO based DPTString.
     *
     * @param value the value to set.
     */
    public DPTString(String value) {
        this(value, DPT_STRING_8859_1);
    }

    /**
     * Create new DPTString from PDU.
     *
     * @param pdu the pdu.
     * @param minType minor type to set.
     * @throws DPTException in case of wrong types.
     */
    public DPTString(byte[] pdu, int minType) throws DPTException {
        super(pdu, 16, minType);
    }

    /**
     * Create new ISO based DPTString from PDU.
     *
     * @param pdu the pdu.
     * @throws DPTException in case of wrong types.
     */
    public DPTString(byte[] pdu) throws DPTException {
        this(pdu, DPT_STRING_8859_1);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 14 * 8;
    }

    /**
     * Set String value. The string length must be between 0 and 14 symbols.
     *
     * @param value the value to set.
     */
    public void setValue(String value) {
        // The length is counted in chars; a null value causes a NullPointerException at this
        // point.
        if (value.length() > 14) {
            throw new IllegalArgumentException("String length must be between 0 and 14 symbols. "
                    + "Current is " + value.length());
        }

        try {
            byte[] tmp;
            // Any minor type other than ASCII is encoded as ISO-8859-1, and the same rule is used
            // when decoding.
            if (minor == DPT_STRING_ASCII) {
                tmp = value.getBytes(JAVA_ASCII);
            } else {
                tmp = value.getBytes(JAVA_ISO_8859_1);
            }
            // A new zeroed array means that shorter strings are padded with NUL; "AB" is stored as
            // 41 42 followed by twelve zero bytes.
            pduData = new byte[14];
            if (tmp.length < 14) {
                System.arraycopy(tmp, 0, pduData, 0, tmp.length);
            } else {
                // A string of exactly 14 bytes fills the PDU and has no terminator; getValue then
                // reads to the end of the array.
                pduData = tmp;
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Get the String value, up to the first null character.
     *
     * @return the value.
     */
    public String getValue() {
        String value = null;
        try {
            int len = 0;
            // Decoding stops at the first zero byte, so a string that contains a NUL comes back
            // cut short at that point.
            for (; len < pduData.length; len++) {
                if (pduData[len] == 0) {
                    break;
                }
            }
            value = (len == 0) ? EMPTY : new String(pduData, 0,
                    len, (minor == DPT_STRING_ASCII) ? JAVA_ASCII : JAVA_ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(30);
        buf.append("DPTString (");
        toStringCommon(buf).append("value = ").append(getValue());
        buf.append(')');
        return buf.toString();
    }

    /**
     * Gets the object attached to DPT.
     */
    @Override
    public Object getValueObject() {
        return getValue();
    }

    /**
     * Set the object.
     */
    @Override
    public void setValueObject(Object value) throws DPTException {
        setValue((String) value);
    }
}
