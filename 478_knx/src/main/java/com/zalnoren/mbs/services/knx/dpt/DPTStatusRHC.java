/*
 * Packs eight heating-controller flags into bit indexes 0 to 7 of a single byte, so every bit is
 * used. The field constructor allocates the byte and sets each flag in parameter order. The
 * byte-array constructor hands the data to AbstractDPT with major 21 and minor 102. The is-methods
 * and toString decode the flags from that same byte.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusRHC extends AbstractDPT
{
    public static final int DPT_STATUS_RHC_MINOR = 102;

    public DPTStatusRHC(boolean fault, boolean statusECO, boolean tempFlowLimit,
                 boolean tempReturnLimit, boolean statusMorningBoost,
                 boolean statusStartOptim, boolean statusStopOptim, boolean summerMode)
    {
        super(21, DPT_STATUS_RHC_MINOR);
        // One byte matches the 8 bits of getPDUBitsLength, and it must exist before the setters
        // write into it.
        this.pduData = new byte[1];

        setFault(fault);
        setStatusECO(statusECO);
        setTempFlowLimit(tempFlowLimit);
        setTempReturnLimit(tempReturnLimit);
        setStatusMorningBoost(statusMorningBoost);
        setStatusStartOptim(statusStartOptim);
        setStatusStopOptim(statusStopOptim);
        setSummerMode(summerMode);
    }

    public DPTStatusRHC(byte[] pdu) throws DPTException
    {
        super(pdu, 21, DPT_STATUS_RHC_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 8;
    }

    public void setFault(boolean fault)
    {
        // The bit indexes are: fault 0, statusECO 1, tempFlowLimit 2, tempReturnLimit 3,
        // statusMorningBoost 4, statusStartOptim 5, statusStopOptim 6 and summerMode 7. Each
        // setter stores setBit's result back into byte 0.
        this.pduData[0] = setBit(this.pduData[0], 0, fault);
    }

    public void setStatusECO(boolean statusECO)
    {
        this.pduData[0] = setBit(this.pduData[0], 1, statusECO);
    }

    public void setTempFlowLimit(boolean tempFlowLimit)
    {
        this.pduData[0] = setBit(this.pduData[0], 2, tempFlowLimit);
    }

    public void setTempReturnLimit(boolean tempReturnLimit)
    {
        this.pduData[0] = setBit(this.pduData[0], 3, tempReturnLimit);
    }

    public void setStatusMorningBoost(boolean statusMorningBoost)
    {
        this.pduData[0] = setBit(this.pduData[0], 4, statusMorningBoost);
    }

    public void setStatusStartOptim(boolean statusStartOptim)
    {
        this.pduData[0] = setBit(this.pduData[0], 5, statusStartOptim);
    }

    public void setStatusStopOptim(boolean statusStopOptim)
    {
        this.pduData[0] = setBit(this.pduData[0], 6, statusStopOptim);
    }

    public void setSummerMode(boolean summerMode)
    {
        this.pduData[0] = setBit(this.pduData[0], 7, summerMode);
    }

    public boolean isFault()
    {
        // The getters mirror the setters' indexes. For example, a byte with only index 7 set reads
        // as summerMode true and all seven other flags false.
        return isBitSet(this.pduData[0], 0);
    }

    public boolean isStatusECO()
    {
        return isBitSet(this.pduData[0], 1);
    }

    public boolean isTempFlowLimit()
    {
        return isBitSet(this.pduData[0], 2);
    }

    public boolean isTempReturnLimit()
    {
        return isBitSet(this.pduData[0], 3);
    }

    public boolean isStatusMorningBoost()
    {
        return isBitSet(this.pduData[0], 4);
    }

    public boolean isStatusStartOptim()
    {
        return isBitSet(this.pduData[0], 5);
    }

    public boolean isStatusStopOptim()
    {
        return isBitSet(this.pduData[0], 6);
    }

    public boolean isSummerMode()
    {
        return isBitSet(this.pduData[0], 7);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("DPTStatusRHC (");
        toStringCommon(sb);
        // Fields are printed in bit-index order, from index 0 to index 7.
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("statusECO = ").append(isStatusECO()).append(", ");
        sb.append("tempFlowLimit = ").append(isTempFlowLimit()).append(", ");
        sb.append("tempReturnLimit = ").append(isTempReturnLimit()).append(", ");
        sb.append("statusMorningBoost = ").append(isStatusMorningBoost()).append(", ");
        sb.append("statusStartOptim = ").append(isStatusStartOptim()).append(", ");
        sb.append("statusStopOptim = ").append(isStatusStopOptim()).append(", ");
        sb.append("summerMode = ").append(isSummerMode());
        sb.append(')');

        return sb.toString();
    }

}
