package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes a type of fuel.
 */
public class DPTFuelTypeSet extends AbstractDPT {

    /**
     * Minor 104 under main type 21; bits 0 to 2 hold oil, gas and solid state.
     */
    public static final int DPT_FUELTYPE_SET_MINOR = 104;

    /**
     * Creates a new DPTFuelTypeSet from the specified params and a minor type
     * equal to DPT_FUELTYPE_SET_MINOR.
     */
    public DPTFuelTypeSet(boolean oil, boolean gas, boolean solidState) {
        // The three flags are separate bits, so more than one fuel type can be set at the same
        // time.
        super(21, DPT_FUELTYPE_SET_MINOR);
        pduData = new byte[1];
        setOil(oil);
        setGas(gas);
        setSolidState(solidState);
    }

    /**
     * Creates a new DPTFuelTypeSet object.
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
     * @throws DPTException
     * @see AbstractDPT#AbstractDPT(byte[] pduData, int mainType, int minorType)
     * @see DPTFuelTypeSet#DPTFuelTypeSet(boolean, boolean, boolean)
     */
    public DPTFuelTypeSet(byte[] pduData) throws DPTException {
        super(pduData, 21, DPT_FUELTYPE_SET_MINOR);
    }

    public int getPDUBitsLength() {
        return 8;
    }

    /**
     * Sets whether oil fuel type is set on.
     */
    public void setOil(boolean oil) {
        pduData[0] = setBit(pduData[0], 0, oil);
    }

    /**
     * Sets whether gas fuel type is set on.
     */
    public void setGas(boolean gas) {
        pduData[0] = setBit(pduData[0], 1, gas);
    }

    /**
     * Sets whether solid state fuel type is set on.
     */
    public void setSolidState(boolean solidState) {
        pduData[0] = setBit(pduData[0], 2, solidState);
    }

    /**
     * @return true if oil fuel type is set on, else false.
     */
    public boolean isOil() {
        return isBitSet(pduData[0], 0);
    }

    /**
     * @return true if gas fuel type is set on, else false.
     */
    public boolean isGas() {
        return isBitSet(pduData[0], 1);
    }

    /**
     * @return true if solid state fuel type is set on, else false.
     */
    public boolean isSolidState() {
        return isBitSet(pduData[0], 2);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("DPTFuelTypeSet (");
        toStringCommon(sb).append("oil = ").append(isOil()).append(", ")
                .append("gas = ").append(isGas()).append(", ")
                .append("solidState = ").append(isSolidState());
        sb.append(')');
        return sb.toString();
    }
}
