/*
 * Packs a cooling-related status into three bytes. Bytes 0–1 hold a signed 16-bit raw flow
 * temperature with the high byte first, and bit indexes 0 to 3 of byte 2 hold four flags. The
 * field constructor allocates the array and fills it through the setters. The byte-array
 * constructor hands the bytes to AbstractDPT with major 209, which DPTStatusHPM also uses; the
 * minor 102 differs from that class's 100.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusCPM extends AbstractDPT
{
    public static final int DPT_STATUS_CPM_MINOR = 102;

    public DPTStatusCPM(int tempFlow, boolean tempFlowValid, boolean fault,
                 boolean offPerm, boolean noCoolAvailable)
    {
        super(209, DPT_STATUS_CPM_MINOR);
        // Three bytes match the 24 bits of getPDUBitsLength, and the array must exist before the
        // setters write into it.
        this.pduData = new byte[3];

        setTempFlow(tempFlow);
        setTempFlowValid(tempFlowValid);
        setFault(fault);
        setOffPerm(offPerm);
        setNoCoolAvailable(noCoolAvailable);
    }

    public DPTStatusCPM(byte[] pdu) throws DPTException
    {
        super(pdu, 209, DPT_STATUS_CPM_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 24;
    }

    public int getTempFlow()
    {
        // The unmasked high byte is sign-extended. For example, bytes 0x0B and 0xB8 give 3000, and
        // 0xFF and 0x38 give -200.
        return ((this.pduData[0] << 8) | (this.pduData[1] & 0xff));
    }

    public void setTempFlow(int tempFlow)
    {
        // The raw value divided by 50 is checked against -273.0 to 655.343, which means raw -13650
        // to 32767. For example, raw 3000 gives 60.0, and 3000 itself is what gets stored.
        float floatValue = tempFlow / 50.0F;

        assertRange(-273.0, 655.343, floatValue);

        this.pduData[1] = (byte)(tempFlow & 0xff);
        this.pduData[0] = (byte)((tempFlow >> 8) & 0xff);
    }

    public void setTempFlowValid(boolean tempFlowValid)
    {
        // Byte 2 holds the flags: tempFlowValid at index 0, fault at 1, offPerm at 2 and
        // noCoolAvailable at 3. Each setter writes setBit's result back into that byte.
        this.pduData[2] = setBit(this.pduData[2], 0, tempFlowValid);
    }

    public void setFault(boolean fault)
    {
        this.pduData[2] = setBit(this.pduData[2], 1, fault);
    }

    public void setOffPerm(boolean offPerm)
    {
        this.pduData[2] = setBit(this.pduData[2], 2, offPerm);
    }

    public void setNoCoolAvailable(boolean noCoolAvailable)
    {
        this.pduData[2] = setBit(this.pduData[2], 3, noCoolAvailable);
    }

    public boolean isTempFlowValid()
    {
        return isBitSet(this.pduData[2], 0);
    }

    public boolean isFault()
    {
        return isBitSet(this.pduData[2], 1);
    }

    public boolean isOffPerm()
    {
        return isBitSet(this.pduData[2], 2);
    }

    public boolean isNoCoolAvailable()
    {
        return isBitSet(this.pduData[2], 3);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("DPTStatusCPM (");
        toStringCommon(sb);
        // The temperature is printed as the raw int, not scaled by 1/50.
        sb.append("tempFlow = ").append(getTempFlow()).append(", ");
        sb.append("tempFlowValid = ").append(isTempFlowValid()).append(", ");
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("offPerm = ").append(isOffPerm()).append(", ");
        sb.append("noCoolAvailable = ").append(isNoCoolAvailable());
        sb.append(')');

        return sb.toString();
    }

}
