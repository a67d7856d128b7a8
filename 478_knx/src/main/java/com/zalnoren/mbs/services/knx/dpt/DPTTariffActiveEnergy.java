package com.zalnoren.mbs.services.knx.dpt;

/**
 * This class defines the DPT 235.001 (DPT_Tariff_ActiveEnergy).
 * This is a 48 bit PDU.
 * <p>
 * Bit field coding:
 * <p>
 * <code>
 *   byte 0 - 3:   ACTIVE_ENERGY (signed)
 *   byte 4:       TARIFF
 *   byte 5 bit 0: TARIFF_invalid
 *   byte 5 bit 1: ACTIVE_ENERGY_invalid
 * </code>
 *
 */
public class DPTTariffActiveEnergy extends AbstractDPT {

    /** Minor type for this DPT. */
    public static final int DPT_TARIFF_ACTIVE_ENERGY_MINOR = 0x1;

    /**
     * Creates new DPTTariffActiveEnergy with initial value for tariff activeElectricalEnergy.
     *
     * @param activeElectricalEnergy the activeElectricalEnergy.
     * @param tariff the tariff.
     * @param isActiveElectricalEnergyValid the isActiveElectricalEnergyValid.
     * @param isTariffValid the isTariffValid.
     */
    public DPTTariffActiveEnergy(int activeElectricalEnergy, int tariff,
            boolean isActiveElectricalEnergyValid, boolean isTariffValid) {
        super(235, DPT_TARIFF_ACTIVE_ENERGY_MINOR);
        // Six zeroed bytes: four for the energy, one for the tariff and one for the flag bits.
        pduData = new byte[6];
        setActiveElectricalEnergy(activeElectricalEnergy);
        setTariff(tariff);
        setIsActiveElectricalEnergyValid(isActiveElectricalEnergyValid);
        setIsTariffValid(isTariffValid);
    }

    /**
     * Creates new DPTTariffActiveEnergy from the PDU.
     *
     * @param pdu the PDU
     * @throws DPTException in case of wrong types.
     */
    public DPTTariffActiveEnergy(byte pdu[]) throws DPTException {
        super(pdu, 235, DPT_TARIFF_ACTIVE_ENERGY_MINOR);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.dpt.AbstractDPT#getPDUBitsLength()
     */
    public int getPDUBitsLength() {
        return 48;
    }

    /**
     * Sets the activeElectricalEnergy.
     * @param activeElectricalEnergy the activeElectricalEnergy
     */
    public void setActiveElectricalEnergy(int activeElectricalEnergy) {
        // The check only runs for minor type 1; any int fits into the four bytes anyway.
        if (minor == DPT_TARIFF_ACTIVE_ENERGY_MINOR) {
            assertRange(Integer.MIN_VALUE, Integer.MAX_VALUE, activeElectricalEnergy);
        }
        // The value is written big-endian: 0x01020304 is stored as 01 02 03 04, and negative
        // values keep their two's complement bits.
        pduData[0] = (byte) ((activeElectricalEnergy >> 24) & 0xFF);
        pduData[1] = (byte) ((activeElectricalEnergy >> 16) & 0xFF);
        pduData[2] = (byte) ((activeElectricalEnergy >> 8) & 0xFF);
        pduData[3] = (byte) (activeElectricalEnergy & 0xFF);
    }

    /**
     * Sets the tariff.
     * @param tariff the tariff
     */
    public void setTariff(int tariff) {
        if (minor == DPT_TARIFF_ACTIVE_ENERGY_MINOR) {
            // Tariff has to fit into one unsigned byte.
            assertRange(0, 255, tariff);
        }
        pduData[4] = (byte) (tariff & 0xFF);
    }

    /**
     * Sets the isActiveElectricalEnergyValid.
     * @param isActiveElectricalEnergyValid the isActiveElectricalEnergyValid
     */
    public void setIsActiveElectricalEnergyValid(boolean isActiveElectricalEnergyValid) {
        // On the wire this bit means invalid, so it is stored inverted; a valid value leaves bit 1
        // clear.
        pduData[5] = setBit(pduData[5], 1, !isActiveElectricalEnergyValid);
    }

    /**
     * Sets the isTariffValid.
     * @param isTariffValid the isTariffValid
     */
    public void setIsTariffValid(boolean isTariffValid) {
        // Bit 0 is also an invalid flag and is stored inverted in the same way.
        pduData[5] = setBit(pduData[5], 0, !isTariffValid);
    }

    /**
     * Gets the activeElectricalEnergy.
     *
     * @return the activeElectricalEnergy.
     */
    public int getActiveElectricalEnergy() {
        // Every byte is masked, and the top byte shifted by 24 brings back the sign; FF FF FF FE
        // reads as -2.
        return ((pduData[0] & 0xFF) << 24) |
               ((pduData[1] & 0xFF) << 16) |
               ((pduData[2] & 0xFF) << 8) | (pduData[3] & 0xFF);
    }

    /**
     * Gets the tariff.
     *
     * @return the tariff.
     */
    public int getTariff() {
        return pduData[4] & 0xFF;
    }

    /**
     * Checks whether the activeElectricalEnergy is valid.
     *
     * @return valid true for valid, false otherwise.
     */
    public boolean isActiveElectricalEnergyValid() {
        return !isBitSet(pduData[5], 1);
    }

    /**
     * Checks whether the tariff is valid.
     *
     * @return valid true for valid, false otherwise.
     */
    public boolean isTariffValid() {
        return !isBitSet(pduData[5], 0);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(50);
        buf.append("DPTTariffActiveEnergy (");
        // The fields after the first are appended with no separator between them.
        toStringCommon(buf)
                .append("activeElectricalEnergy = ").append(getActiveElectricalEnergy())
                .append("tariff = ").append(getTariff())
                .append("activeElectricalEnergyValid = ").append(isActiveElectricalEnergyValid())
                .append("tariffValid = ").append(isTariffValid());
        buf.append(')');
        return buf.toString();
    }
}
