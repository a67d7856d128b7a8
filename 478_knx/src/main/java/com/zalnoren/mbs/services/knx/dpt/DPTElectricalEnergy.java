package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes 64 bit signed electrical energy in Wh, VAh, VARh.
 */
public class DPTElectricalEnergy extends AbstractDPT {

    /**
     * Minor types 10 to 12 choose the unit; the 8-byte layout is the same for all three.
     */
    public static final int DPT_ACTIVE_ENERGY_V64 = 10;
    public static final int DPT_APPARANT_ENERGY_V64 = 11;
    public static final int DPT_REACTIVE_ENERGY_V64 = 12;

    /**
     * Creates DPTElectricalEnergy with specified value.
     * 
     * @param value
     *            the value to set
     * @param minorType
     *            must be in the range [DPT_ACTIVE_ENERGY_V64,
     *            DPT_REACTIVE_ENERGY_V64]
     */
    public DPTElectricalEnergy(long value, int minorType) {
        super(29, minorType);
        // Eight bytes, high byte first.
        pduData = new byte[8];
        setValue(value);
    }

    /**
     * Creates DPTElectricalEnergy extended with the date received.
     * 
     * @see #DPTElectricalEnergy(long, int)
     */
    public DPTElectricalEnergy(long value) {
        this(value, DPT_ACTIVE_ENERGY_V64);
    }

    /**
     * Creates DPTElectricalEnergy from pduData.
     * 
     * @throws the PDU
     *             does not correspond to this DPT's main and minor type
     * @throws if
     *             the lengths of the PDU does not correspond to this DPT's PDU
     *             lengths of the
     *             specific minor type
     * @throws if
     *             the PDU's format is invalid
     * @throws if
     *             the specified minor type of DPT is smaller than 10 or bigger
     *             than 12
     */
    public DPTElectricalEnergy(byte[] pduData, int minorType)
            throws DPTException {
        super(pduData, 29, minorType);
    }

    /**
     * Creates DPTElectricalEnergy from pduData.
     * 
     * @throws the PDU
     *             does not correspond to this DPT's main and minor type
     * @throws if
     *             the lengths of the PDU does not correspond to this DPT's PDU
     *             lengths of the
     *             specific minor type
     * @throws if
     *             the PDU's format is invalid
     */
    public DPTElectricalEnergy(byte[] pduData) throws DPTException {
        this(pduData, DPT_ACTIVE_ENERGY_V64);
    }

    public int getPDUBitsLength() {
        return 64;
    }

    /**
     * Sets the energy value.
     */
    public void setValue(long value) {
        // Fills from the last byte back, taking the low 8 bits each round; the signed shift keeps
        // the two's complement form, so -1 is stored as eight 0xFF bytes.
        for (int i = 7; i >= 0; i--) {
            pduData[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    /**
     * @return the energy value object with type long
     */
    public long getValue() {
        // Each byte is masked before widening, so one byte's sign cannot spill into higher bits;
        // all 64 bits give the full signed long back.
        return (((long) (pduData[0] & 0xFF) << 56)
                | ((long) (pduData[1] & 0xFF) << 48)
                | ((long) (pduData[2] & 0xFF) << 40)
                | ((long) (pduData[3] & 0xFF) << 32)
                | ((long) (pduData[4] & 0xFF) << 24)
                | ((long) (pduData[5] & 0xFF) << 16)
                | ((long) (pduData[6] & 0xFF) << 8)
                | ((long) (pduData[7] & 0xFF)));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(30);
        sb.append("DPTElectricalEnergy (");
        toStringCommon(sb).append("value = ").append(getValue());
        sb.append(')');
        return sb.toString();
    }

    @Override
    public Object getValueObject() {
        return newLong(getValue());
    }

    @Override
    public void setValueObject(Object valueObject) throws DPTException {
        // Throws ClassCastException if the object is not a Number, and NullPointerException on
        // null. Fractional values are cut off by longValue.
        setValue(((Number) valueObject).longValue());
    }
}
