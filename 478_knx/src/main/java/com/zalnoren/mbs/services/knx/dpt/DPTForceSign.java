package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes a 1 byte data point value: each bit and its value represents some
 * forcing action
 */
public class DPTForceSign extends AbstractDPT {

    /**
     * Main type 21 with minor 100; DPTDeviceControl and DPTForceSignCool use the same main type
     * with other minors.
     */
    public static final int DPT_FORCESIGN_MINOR = 100;

    /**
     * Creates a new DPTForceSign from the specified params and a minor type
     * equal to DPT_FORCESIGN_MINOR.
     */
    public DPTForceSign(boolean forceRequest, boolean protection,
            boolean oversupply, boolean overrun, boolean dHWNorm,
            boolean dHWLegio, boolean roomHConf, boolean roomHMax) {
        // All eight bits of the byte are used, one flag per bit, from bit 0 force request up to
        // bit 7 room heating maximum.
        super(21, DPT_FORCESIGN_MINOR);
        // A new byte starts at 0; each setter below sets or clears only its own bit, so the calls
        // can run in any order.
        pduData = new byte[1];
        setForceRequest(forceRequest);
        setProtection(protection);
        setOverSupply(oversupply);
        setOverrun(overrun);
        setDHWNorm(dHWNorm);
        setDHWLegio(dHWLegio);
        setRoomHConf(roomHConf);
        setRoomHMax(roomHMax);
    }

    /**
     * Creates a new DPTForceSign from a PDU.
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
     * @see AbstractDPT#AbstractDPT(byte[] pduData, int mainType, int minorType)
     */
    public DPTForceSign(byte[] pduData) throws DPTException {
        super(pduData, 21, DPT_FORCESIGN_MINOR);
    }

    public int getPDUBitsLength() {
        return 8;
    }

    /**
     * Sets whether the group object's value is active.
     */
    public void setForceRequest(boolean forceRequest) {
        // Bit 0 holds the same force request flag as in DPTForceSignCool.
        pduData[0] = setBit(pduData[0], 0, forceRequest);
    }

    /**
     * Sets the object shutdown state.
     */
    public void setProtection(boolean protection) {
        pduData[0] = setBit(pduData[0], 1, protection);
    }

    /**
     * Sets whether the boiler can't exceed the maximum temperature of 40C.
     */
    public void setOverSupply(boolean oversupply) {
        pduData[0] = setBit(pduData[0], 2, oversupply);
    }

    /**
     * Sets whether the boiler operates with maximum temperature of 80C.
     */
    public void setOverrun(boolean overrun) {
        pduData[0] = setBit(pduData[0], 3, overrun);
    }

    /**
     * Sets whether the boiler starts heating at temperature DHWMax,
     * DHWMax - DHWHyst.
     */
    public void setDHWNorm(boolean dHWNorm) {
        pduData[0] = setBit(pduData[0], 4, dHWNorm);
    }

    /**
     * Sets whether the circulating pump starts heating to maintain a constant
     * water temperature at all points of the pipeline. Pump timer and price of
     * the most undesirable tariff is not considered.
     */
    public void setDHWLegio(boolean dHWLegio) {
        pduData[0] = setBit(pduData[0], 5, dHWLegio);
    }

    /**
     * Sets whether the boiler set room heating temperature at maximum
     * (constant operation of heating system). This function decides if the
     * heating system to work in summertime.
     */
    public void setRoomHConf(boolean roomHConf) {
        pduData[0] = setBit(pduData[0], 6, roomHConf);
    }

    /**
     * Sets whether the boiler set room heating temperature to maximum in
     * comparison to constant operation of the heating system.
     */
    public void setRoomHMax(boolean roomHMax) {
        pduData[0] = setBit(pduData[0], 7, roomHMax);
    }

    /**
     * @return true if the force request is active, else false.
     */
    public boolean isForceRequest() {
        return isBitSet(pduData[0], 0);
    }

    /**
     * @return true if the object shutdown state, else false.
     */
    public boolean isProtection() {
        return isBitSet(pduData[0], 1);
    }

    /**
     * @return true if the boiler can't exceed the maximum temperature of 40C.
     */
    public boolean isOversupply() {
        return isBitSet(pduData[0], 2);
    }

    /**
     * @return true if the boiler operates with maximum temperature of 80C.
     */
    public boolean isOverrun() {
        return isBitSet(pduData[0], 3);
    }

    /**
     * @return true if the boiler starts heating at temperature DHWMax,
     *         DHWMax - DHWHyst.
     */
    public boolean isDHWNorm() {
        return isBitSet(pduData[0], 4);
    }

    /**
     * @return true if the circulating pump starts heating ..., else false.
     */
    public boolean isDHWLegio() {
        return isBitSet(pduData[0], 5);
    }

    /**
     * @return true if the boiler set room heating temperature at maximum ...,
     *         else false.
     */
    public boolean isRoomHConf() {
        return isBitSet(pduData[0], 6);
    }

    /**
     * @return true if the boiler set room heating temperature to maximum in
     *         comparison to constant operation of the heating system, else
     *         false.
     */
    public boolean isRoomHMax() {
        return isBitSet(pduData[0], 7);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DPTForceSign (");
        toStringCommon(sb).append("forceRequest = ").append(isForceRequest())
                .append(", ").append("protection = ").append(isProtection())
                .append(", ").append("oversupply = ").append(isOversupply())
                .append(", ").append("overrun = ").append(isOverrun())
                .append(", ").append("dhwNorm = ").append(isDHWNorm())
                .append(", ").append("dhwLegio = ").append(isDHWLegio())
                .append(", ").append("roomHConf = ").append(isRoomHConf())
                .append(", ").append("roomHMax = ").append(isRoomHMax());
        sb.append(')');
        return sb.toString();
    }
}
