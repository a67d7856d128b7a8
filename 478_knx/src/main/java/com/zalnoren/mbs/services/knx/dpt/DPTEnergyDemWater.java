package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes energy demand of water conditioned suppliers, it consists of
 * 8 bit energy demand and 8 bit air contol mode action.
 */
public class DPTEnergyDemWater extends AbstractDPT {

    /**
     * Minor type 100 under main type 211; this class uses a two-byte PDU.
     */
    public static final int DPT_ENERGY_DEM_WATER_MINOR = 100;

    /**
     * Creates DPTEnergyDemWater extented with the date received.
     *
     * @see AbstractDPT#AbstractDPT(byte[], int, int)
     * @throws DPTException
     */
    public DPTEnergyDemWater(byte[] pduData) throws DPTException {
        super(pduData, 211, DPT_ENERGY_DEM_WATER_MINOR);
    }

    /**
     * Creates DPTEnergyDemWater from the specified properties and minorType
     * equal to DPT_ENERGY_DEM_WATER_MINOR
     * @param energyDem
     * @param contrModeAct
     */
    public DPTEnergyDemWater(int energyDem, int contrModeAct) {
        super(211, DPT_ENERGY_DEM_WATER_MINOR);
        pduData = new byte[2];
        setEnergyDem(energyDem);
        setContrModeAct(contrModeAct);
    }

    public int getPDUBitsLength() {
        return 16;
    }

    /**
     * Sets the energy demand.
     *
     * @throws IllegalArgumentException
     *             if energyDem is smaller than 0 or bigger than 100
     */
    public void setEnergyDem(int energyDem) {
        // Unlike DPTEnergyDemAir, only 0 to 100, so the getter reads the byte unsigned.
        assertRange(0, 100, energyDem);
        pduData[0] = (byte) (energyDem & 0xFF);
    }

    /**
     * Sets the control action of the contoller for heating and
     * ventilation/air conditioning athorities.
     *
     * @throws IllegalArgumentException
     *             if sContrModeAct is smaller than 0 or bigger than 255
     */
    public void setContrModeAct(int contrModeAct) {
        assertRange(0, 255, contrModeAct);
        pduData[1] = (byte) (contrModeAct & 0xFF);
    }

    /**
     * @return the energy demand.
     */
    public int getEnergyDem() {
        return pduData[0] & 0xFF;
    }

    /**
     * @return the control action of the contoller for heating and
     *         ventilation/air conditioning athorities.
     */
    public int getContrModeAct() {
        return pduData[1] & 0xFF;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(30);
        sb.append("DPTEnergyDemWater (");
        toStringCommon(sb).append("enegyDem = ").append(getEnergyDem())
        .append(", ").append("contrModeAct = ").append(getContrModeAct());
        sb.append(')');
        return sb.toString();
    }
}
