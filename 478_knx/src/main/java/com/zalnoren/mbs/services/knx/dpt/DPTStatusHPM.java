/*
 * Packs a heat-producer status into three bytes. Bytes 0–1 hold a signed 16-bit raw flow
 * temperature with the high byte first, and bit indexes 0 to 4 of byte 2 hold five flags. The
 * field constructor allocates the array and runs the setters. The byte-array constructor leaves
 * pduData to AbstractDPT. The temperature encoding matches DPTStatusCPM, but here summerMode sits
 * at index 2, which moves offPerm to index 3.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusHPM extends AbstractDPT
{
    public static final int DPT_STATUS_HPM_MINOR = 100;

    public DPTStatusHPM(int tempFlow, boolean tempFlowValid, boolean fault,
                 boolean summerMode, boolean offPerm, boolean noHeatAvailable)
    {
        // Major 209 is also used by DPTStatusCPM; the minors differ, 100 here and 102 there.
        super(209, DPT_STATUS_HPM_MINOR);
        // Three bytes match the 24 bits of getPDUBitsLength, and the array must exist before the
        // setters index into it.
        this.pduData = new byte[3];

        setTempFlow(tempFlow);
        setTempFlowValid(tempFlowValid);
        setFault(fault);
        setSummerMode(summerMode);
        setOffPerm(offPerm);
        setNoHeatAvailable(noHeatAvailable);
    }

    public DPTStatusHPM(byte[] pdu) throws DPTException
    {
        super(pdu, 209, DPT_STATUS_HPM_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 24;
    }

    public int getTempFlow()
    {
        // Only the low byte is masked, so the result is signed. For example, bytes 0xFE and 0x0C
        // give -2 << 8 | 12 = -500, and 0x0F and 0xA0 give 4000.
        return ((this.pduData[0] << 8) | (this.pduData[1] & 0xff));
    }

    public void setTempFlow(int tempFlow)
    {
        // The raw value divided by 50 must lie within -273.0 to 655.343, which is raw -13650 to
        // 32767. For example, raw 4000 gives 80.0, and 4000 is what gets stored.
        float floatValue = tempFlow / 50.0F;

        assertRange(-273.0, 655.343, floatValue);

        this.pduData[1] = (byte)(tempFlow & 0xff);
        this.pduData[0] = (byte)((tempFlow >> 8) & 0xff);
    }

    public void setTempFlowValid(boolean tempFlowValid)
    {
        // The flags in byte 2 are: tempFlowValid 0, fault 1, summerMode 2, offPerm 3 and
        // noHeatAvailable 4. Each setter writes setBit's result back into byte 2.
        this.pduData[2] = setBit(this.pduData[2], 0, tempFlowValid);
    }

    public void setFault(boolean fault)
    {
        this.pduData[2] = setBit(this.pduData[2], 1, fault);
    }

    public void setSummerMode(boolean summerMode)
    {
        this.pduData[2] = setBit(this.pduData[2], 2, summerMode);
    }

    public void setOffPerm(boolean offPerm)
    {
        this.pduData[2] = setBit(this.pduData[2], 3, offPerm);
    }

    public void setNoHeatAvailable(boolean noHeatAvailable)
    {
        this.pduData[2] = setBit(this.pduData[2], 4, noHeatAvailable);
    }

    public boolean isTempFlowValid()
    {
        return isBitSet(this.pduData[2], 0);
    }

    public boolean isFault()
    {
        return isBitSet(this.pduData[2], 1);
    }

    public boolean isSummerMode()
    {
        return isBitSet(this.pduData[2], 2);
    }

    public boolean isOffPerm()
    {
        return isBitSet(this.pduData[2], 3);
    }

    public boolean isNoHeatAvailable()
    {
        return isBitSet(this.pduData[2], 4);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("DPTStatusHPM (");
        toStringCommon(sb);
        // The temperature is shown as the raw int, not divided by 50.
        sb.append("tempFlow = ").append(getTempFlow()).append(", ");
        sb.append("tempFlowValid = ").append(isTempFlowValid()).append(", ");
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("summerMode = ").append(isSummerMode()).append(", ");
        sb.append("offPerm = ").append(isOffPerm()).append(", ");
        sb.append("notHeatAvailable = ").append(isNoHeatAvailable());
        sb.append(')');

        return sb.toString();
    }
}
