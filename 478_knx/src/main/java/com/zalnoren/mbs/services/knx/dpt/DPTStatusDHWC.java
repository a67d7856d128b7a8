/*
 * Packs eight domestic-hot-water flags into bit indexes 0 to 7 of the first of two bytes. The
 * second byte is never written or read here, so after the field constructor it is zero. The field
 * constructor allocates the array and sets each flag in parameter order. The byte-array
 * constructor gives the bytes to AbstractDPT with major 22 and minor 100. The is-methods and
 * toString then read the flags from byte 0 of pduData.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusDHWC extends AbstractDPT
{
    public static final int DPT_STATUS_DHWC_MINOR = 100;

    public DPTStatusDHWC(boolean fault, boolean dhwLoadActive,
                  boolean legioProtActive, boolean dhwPushActive,
                  boolean otherEnergySourceActive, boolean solarEnergyOnly,
                  boolean solarEnergySupport, boolean tempOptimShiftActive)
    {
        // Minor 100 is also used by DPTStatusBUC and DPTStatusHPM, but their majors differ (207
        // and 209 against 22), so the major/minor pair still tells them apart.
        super(22, DPT_STATUS_DHWC_MINOR);
        // Two bytes match the 16 bits of getPDUBitsLength, even though only byte 0 carries flags.
        // The array must exist before the setters run.
        this.pduData = new byte[2];

        setFault(fault);
        setDHWLoadActive(dhwLoadActive);
        setLegioProtActive(legioProtActive);
        setDHWPushActive(dhwPushActive);
        setOtherEnergySourceActive(otherEnergySourceActive);
        setSolarEnergyOnly(solarEnergyOnly);
        setSolarEnergySupport(solarEnergySupport);
        setTempOptimShiftActive(tempOptimShiftActive);
    }

    public DPTStatusDHWC(byte[] pdu) throws DPTException
    {
        super(pdu, 22, DPT_STATUS_DHWC_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 16;
    }

    public void setFault(boolean fault)
    {
        // The bit indexes in byte 0 are: fault 0, dhwLoadActive 1, legioProtActive 2,
        // dhwPushActive 3, otherEnergySourceActive 4, solarEnergyOnly 5, solarEnergySupport 6 and
        // tempOptimShiftActive 7. Each setter stores setBit's result back into byte 0.
        this.pduData[0] = setBit(this.pduData[0], 0, fault);
    }

    public void setDHWLoadActive(boolean dhwLoadActive)
    {
        this.pduData[0] = setBit(this.pduData[0], 1, dhwLoadActive);
    }

    public void setLegioProtActive(boolean legioProtActive)
    {
        this.pduData[0] = setBit(this.pduData[0], 2, legioProtActive);
    }

    public void setDHWPushActive(boolean dhwPushActive)
    {
        this.pduData[0] = setBit(this.pduData[0], 3, dhwPushActive);
    }

    public void setOtherEnergySourceActive(boolean otherEnergySourceActive)
    {
        this.pduData[0] = setBit(this.pduData[0], 4, otherEnergySourceActive);
    }

    public void setSolarEnergyOnly(boolean solarEnergyOnly)
    {
        this.pduData[0] = setBit(this.pduData[0], 5, solarEnergyOnly);
    }

    public void setSolarEnergySupport(boolean solarEnergySupport)
    {
        this.pduData[0] = setBit(this.pduData[0], 6, solarEnergySupport);
    }

    public void setTempOptimShiftActive(boolean tempOptimShiftActive)
    {
        this.pduData[0] = setBit(this.pduData[0], 7, tempOptimShiftActive);
    }

    public boolean isFault()
    {
        // The getters use the same indexes as the setters. For example, a byte 0 with only index 7
        // set reports tempOptimShiftActive as true and every other flag as false.
        return isBitSet(this.pduData[0], 0);
    }

    public boolean isDHWLoadActive()
    {
        return isBitSet(this.pduData[0], 1);
    }

    public boolean isLegioProtActive()
    {
        return isBitSet(this.pduData[0], 2);
    }

    public boolean isDHWPushActive()
    {
        return isBitSet(this.pduData[0], 3);
    }

    public boolean isOtherEnergySourceActive()
    {
        return isBitSet(this.pduData[0], 4);
    }

    public boolean isSolarEnergyOnly()
    {
        return isBitSet(this.pduData[0], 5);
    }

    public boolean isSolarEnergySupport()
    {
        return isBitSet(this.pduData[0], 6);
    }

    public boolean isTempOptimShiftActive()
    {
        return isBitSet(this.pduData[0], 7);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("DPTStatusDHWC (");
        toStringCommon(sb);
        // Fields are printed in bit-index order, from index 0 up to index 7.
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("dhwLoadActive = ").append(isDHWLoadActive()).append(", ");
        sb.append("legioProtActive = ").append(isLegioProtActive()).append(", ");
        sb.append("dhwPushActive = ").append(isDHWPushActive()).append(", ");
        sb.append("otherEnergySourceActive = ").append(isOtherEnergySourceActive()).append(", ");
        sb.append("solarEnergyOnly = ").append(isSolarEnergyOnly()).append(", ");
        sb.append("solarEnergySupport = ").append(isSolarEnergySupport()).append(", ");
        sb.append("tempOptimShiftActive = ").append(isTempOptimShiftActive());
        sb.append(')');

        return sb.toString();
    }
}
