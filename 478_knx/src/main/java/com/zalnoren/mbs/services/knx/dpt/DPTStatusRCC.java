/*
 * Packs a single fault flag into bit index 0 of one byte; indexes 1 to 7 are never set or read.
 * The byte-array constructor gives the data to AbstractDPT with major 21 and minor 105.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusRCC extends AbstractDPT
{
    public static final int DPT_STATUS_RCC_MINOR = 105;

    public DPTStatusRCC(boolean fault)
    {
        super(21, DPT_STATUS_RCC_MINOR);
        // One byte matches the 8 bits of getPDUBitsLength, and it must exist before setFault
        // writes into it.
        this.pduData = new byte[1];

        setFault(fault);
    }

    public DPTStatusRCC(byte[] pdu) throws DPTException
    {
        super(pdu, 21, DPT_STATUS_RCC_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 8;
    }

    public void setFault(boolean fault)
    {
        this.pduData[0] = setBit(this.pduData[0], 0, fault);
    }

    public boolean isFault()
    {
        return isBitSet(this.pduData[0], 0);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("DPTStatusRCC (");
        toStringCommon(sb);
        sb.append("fault = ").append(isFault());
        sb.append(')');

        return sb.toString();
    }
}
