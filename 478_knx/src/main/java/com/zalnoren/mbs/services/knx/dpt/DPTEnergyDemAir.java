package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes energy demand of air conditioned suppliers, it consists of
 * 8 bit energy demand value, 8 bit air contol mode action and 8 bit
 * heating, ventilation and air conditioning emergency mode.
 */
public class DPTEnergyDemAir extends AbstractDPT {

    /**
     * Minor type 100 under main type 223.
     */
    public static final int DPT_ENERGY_DEM_AIR_MINOR = 100;

    /**
     * Creates DPTEnergyDemAir with the specified values and minor type
     * DPT_ENERGY_DEM_AIR_MINOR.
     *
     * @param energyDem
     * @param contrModeAct
     * @param hvacEmergMode
     * @throws IllegalArgumentException
     */
    public DPTEnergyDemAir(int energyDem, int contrModeAct, int hvacEmergMode) {
        super(223, DPT_ENERGY_DEM_AIR_MINOR);
        pduData = new byte[3];
        setEnergyDem(energyDem);
        setContrModeAct(contrModeAct);
        setHVACEmergMode(hvacEmergMode);
    }

    /**
     * Creates DPTEnergyDemAir extented with the date received.
     *
     * @see AbstractDPT#AbstractDPT(byte[], int, int)
     * @throws DPTException
     */
    public DPTEnergyDemAir(byte[] pduData) throws DPTException {
        super(pduData, 223, DPT_ENERGY_DEM_AIR_MINOR);
    }

    public int getPDUBitsLength() {
        return 24;
    }

    /**
     * Sets the energy demand.
     *
     * @throws IllegalArgumentException
     *             if energyDem is smaller than -100 or bigger than 100
     */
    public void setEnergyDem(int energyDem) {
        // The value is signed: -100 is stored as 0x9C.
        assertRange(-100, 100, energyDem);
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
     * Sets the heat, ventilation, air conditioning(HVAC) emergency
     * mode.
     *
     * @throws IllegalArgumentException
     *             if hVACEmergMode is smaller than 0 or bigger than 255
     */
    public void setHVACEmergMode(int hVACEmergMode) {
        assertRange(0, 255, hVACEmergMode);
        pduData[2] = (byte) (hVACEmergMode & 0xFF);
    }

    /**
     * @return the energy demand.
     */
    public byte getEnergyDem() {
        // Returned as a signed byte, so 0x9C reads back as -100 with no mask.
        return pduData[0];
    }

    /**
     * @return the control action of the contoller for heating and
     *         ventilation/air conditioning athorities.
     */
    public int getContrModeAct() {
        return pduData[1] & 0xFF;
    }

    /**
     * @return heat, ventilation, air conditioning (HVAC) emergency mode.
     */
    public int getHVACEmergMode() {
        return pduData[2] & 0xFF;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("DPTEnergyDemAir (");
        toStringCommon(sb).append("energyDem = ").append(getEnergyDem())
        .append(", ").append("contrModeAir = ").append(getContrModeAct())
        .append(", ").append("hvacEmergMode = ").append(getHVACEmergMode());
        sb.append(')');
        return sb.toString();
    }
}
