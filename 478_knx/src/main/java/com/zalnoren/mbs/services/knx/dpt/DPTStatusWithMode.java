package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class defines the DPT 6.20 (DPT_StatusMode3).
 * This is a 8 bit PDU and only LSB byte is used.
 * <p>
 * Bit field coding:
 * <p>
 * <code>
 *   bit 7: a
 *   bit 6: b
 *   bit 5: c
 *   bit 4: d
 *   bit 3: e
 *   bit 0 - 2: mode (one of MODE_0, MODE_1, MODE_2)
 * </code>
 *
 */
public class DPTStatusWithMode extends AbstractDPT {

    /** Minor type for this DPT. */
    public static final int DPT_STATUS_MODE3 = 20;
    /** Mask for first mode. */
    public static final byte MODE_0 = 0x001;
    /** Mask for second mode. */
    public static final byte MODE_1 = 0x002;
    /** Mask for third mode. */
    public static final byte MODE_2 = 0x004;

    /**
     * Creates new DPTStatusWithMode.
     *
     * @param a the a param.
     * @param b the b param.
     * @param c the c param.
     * @param d the d param.
     * @param e the e param.
     * @param mode one of MODE_0, MODE_1, MODE_2.
     * @param modeDPT minor DPT.
     */
    public DPTStatusWithMode(boolean a, boolean b, boolean c, boolean d, boolean e, int mode, int modeDPT) {
        super(6, modeDPT);
        // One zeroed byte; setMode goes first and keeps the upper five bits, and the flag setters
        // then set bits 7 to 3.
        pduData = new byte[1];
        setMode(mode);
        setA(a);
        setB(b);
        setC(c);
        setD(d);
        setE(e);
    }

    /**
     * Creates new DPTStatusMode3.
     *
     * @param a the a param.
     * @param b the b param.
     * @param c the c param.
     * @param d the d param.
     * @param e the e param.
     * @param mode one of MODE_0, MODE_1, MODE_2.
     */
    public DPTStatusWithMode(boolean a, boolean b, boolean c, boolean d, boolean e, int mode) {
        // With no minor type given, the minor type defaults to 20.
        this(a, b, c, d, e, mode, DPT_STATUS_MODE3);
    }

    /**
     * Create new DPTStatusWithMode.
     *
     * @param pdu the pdu.
     * @param minorType minor DPT type.
     * @throws DPTException in case of wrong types.
     */
    public DPTStatusWithMode(byte pdu[], int minorType) throws DPTException {
        // Any minor type is accepted here and handed to the superclass together with main type 6.
        super(pdu, 6, minorType);
    }

    /**
     * Create new DPTStatusMode3.
     *
     * @param pdu the pdu.
     * @throws DPTException in case of wrong types.
     */
    public DPTStatusWithMode(byte pdu[]) throws DPTException {
        this(pdu, DPT_STATUS_MODE3);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 8;
    }

    /**
     * Sets the a param.
     *
     * @param a true if is set, false otherwise.
     */
    public void setA(boolean a) {
        pduData[0] = setBit(pduData[0], 7, a);
    }

    /**
     * Gets the a param.
     *
     * @return true if a param is set.
     */
    public boolean getA() {
        return isBitSet(pduData[0], 7);
    }

    /**
     * Sets the b param.
     *
     * @param b true if is set, false otherwise.
     */
    public void setB(boolean b) {
        pduData[0] = setBit(pduData[0], 6, b);
    }

    /**
     * Gets the b param.
     *
     * @return true if b param is set.
     */
    public boolean getB() {
        return isBitSet(pduData[0], 6);
    }

    /**
     * Sets the c param.
     *
     * @param c true if is set, false otherwise.
     */
    public void setC(boolean c) {
        pduData[0] = setBit(pduData[0], 5, c);
    }

    /**
     * Gets the c param.
     *
     * @return true if c param is set.
     */
    public boolean getC() {
        return isBitSet(pduData[0], 5);
    }

    /**
     * Sets the d param.
     *
     * @param d true if is set, false otherwise.
     */
    public void setD(boolean d) {
        pduData[0] = setBit(pduData[0], 4, d);
    }

    /**
     * Gets the d param.
     *
     * @return true if d param is set.
     */
    public boolean getD() {
        return isBitSet(pduData[0], 4);
    }

    /**
     * Sets the e param.
     *
     * @param e true if is set, false otherwise.
     */
    public void setE(boolean e) {
        pduData[0] = setBit(pduData[0], 3, e);
    }

    /**
     * Gets the e param.
     *
     * @return true if e param is set.
     */
    public boolean getE() {
        return isBitSet(pduData[0], 3);
    }

    /**
     * Sets the mode.
     *
     * @param mode one of bits defined as MODE*.
     */
    public void setMode(int mode) {
        // Exactly one mode bit has to be set, so 0, 3 and the other bit combinations are refused
        // before the PDU is touched.
        if (mode != MODE_0 && mode != MODE_1 && mode != MODE_2) {
            throw new IllegalArgumentException("Value must be 1 or 2 or 4. Current is " + mode);
        }
        // 0xF8 keeps flags a to e in bits 7 to 3 and clears the old mode bits; with a byte of 0x9A
        // the result is 0x98, and mode 4 then gives 0x9C.
        int tmp = pduData[0] & 0xF8;
        tmp = tmp | mode;
        pduData[0] = (byte) (tmp & 0xFF);
    }

    /**
     * Gets the mode.
     *
     * @return one of bits defined as MODE*.
     */
    public int getMode() {
        // Only the low three bits are returned; a received PDU is not checked, so it may contain
        // more than one mode bit or none.
        return pduData[0] & 0x07;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(100);
        buf.append("DPTStatusWithMode (");
        toStringCommon(buf)
                .append("a = ").append(getA()).append(", ")
                .append("b = ").append(getB()).append(", ")
                .append("c = ").append(getC()).append(", ")
                .append("d = ").append(getD()).append(", ")
                .append("e = ").append(getE()).append(", ")
                .append("mode = ").append(getMode());
        buf.append(')');
        return buf.toString();
    }
}
