package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes a 1 byte data point value: each bit and its value represents some
 * forcing action
 */
public class DPTForceSignCool extends AbstractDPT {

    /**
     * Minor 101 under main type 21; only bit 0 is used.
     */
    public static final int DPT_FORCESIGN_COOL_MINOR = 101;

    /**
     * Creates a new DPTForceSignCool from the specified params and a minor type
     * equal to DPT_FORCESIGN_COOL_MINOR.
     */
    public DPTForceSignCool(boolean forceRequest) {
        super(21, DPT_FORCESIGN_COOL_MINOR);
        pduData = new byte[1];
        // Bits 1 to 7 stay 0 when built from a flag; bytes from a PDU may carry other bits, which
        // this class does not read.
        setForceRequest(forceRequest);
    }

    /**
     * Creates a new DPTForceSignCool from a PDU.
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
     * @see DPTForceSignCool#DPTForceSignCool(boolean)
     */
    public DPTForceSignCool(byte[] pduData) throws DPTException {
        super(pduData, 21, DPT_FORCESIGN_COOL_MINOR);
    }

    public int getPDUBitsLength() {
        return 8;
    }

    /**
     * Sets whether the group object's value is active.
     */
    public void setForceRequest(boolean forceRequest) {
        pduData[0] = setBit(pduData[0], 0, forceRequest);
    }

    /**
     * @return true if the force request is active, else false.
     */
    public boolean isForceRequest() {
        return isBitSet(pduData[0], 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(30);
        sb.append("DPTForceSignCool (");
        toStringCommon(sb).append("forceRequest = ").append(isForceRequest());
        sb.append(')');
        return sb.toString();
    }
}
