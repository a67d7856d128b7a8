/*
 * Packs a burner status into two bytes: an unsigned 0–100 value in byte 0 and four flags at bit
 * indexes 0 to 3 of byte 1. The field constructor allocates the array and then fills it through
 * the setters. The byte-array constructor leaves pduData to AbstractDPT. The getters, the flag
 * accessors and toString all read that same pduData array, so a value built from fields and one
 * parsed from bytes are read the same way.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusBUC extends AbstractDPT
{
    public static final int DPT_STATUS_BUC_MINOR = 100;

    public DPTStatusBUC(int prelBurner, boolean prelBurnerValid, boolean fault,
                 boolean statusStage1, boolean statusStage2)
    {
        super(207, DPT_STATUS_BUC_MINOR);
        // The array must exist before the setters below run, since each one writes into pduData by
        // index. Its two bytes match the 16 bits reported by getPDUBitsLength.
        this.pduData = new byte[2];

        setPrelBurner(prelBurner);
        setPrelBurnerValid(prelBurnerValid);
        setFault(fault);
        setStatusStage1(statusStage1);
        setStatusStage2(statusStage2);
    }

    public DPTStatusBUC(byte[] pdu) throws DPTException
    {
        super(pdu, 207, DPT_STATUS_BUC_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 16;
    }

    public void setPrelBurner(int prelBurner)
    {
        // The value is checked against 0 and 100 before it is stored. Because 100 is below 256 it
        // fits one byte, and getPrelBurner masks with 0xff so that, for example, 100 reads back as
        // 100 and never as a negative byte.
        assertRange(0, 100, prelBurner);

        this.pduData[0] = (byte)(prelBurner & 0xff);
    }

    public void setPrelBurnerValid(boolean prelBurnerValid)
    {
        // Byte 1 is read, changed at one bit index through setBit, and written back, so the four
        // flag setters share that byte. prelBurnerValid uses index 0, fault uses 1, statusStage1
        // uses 2 and statusStage2 uses 3; the matching getters read the same indexes.
        this.pduData[1] = setBit(this.pduData[1], 0, prelBurnerValid);
    }

    public void setFault(boolean fault)
    {
        this.pduData[1] = setBit(this.pduData[1], 1, fault);
    }

    public void setStatusStage1(boolean statusStage1)
    {
        this.pduData[1] = setBit(this.pduData[1], 2, statusStage1);
    }

    public void setStatusStage2(boolean statusStage2)
    {
        this.pduData[1] = setBit(this.pduData[1], 3, statusStage2);
    }

    public int getPrelBurner()
    {
        return this.pduData[0] & 0xff;
    }

    public boolean isPrelBurnerValid()
    {
        return isBitSet(this.pduData[1], 0);
    }

    public boolean isFault()
    {
        return isBitSet(this.pduData[1], 1);
    }

    public boolean isStatusStage1()
    {
        return isBitSet(this.pduData[1], 2);
    }

    public boolean isStatusStage2()
    {
        return isBitSet(this.pduData[1], 3);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("DPTStatusBUC (");
        toStringCommon(sb);
        sb.append("prelBurner = ").append(getPrelBurner()).append(", ");
        sb.append("prelBurnerValid = ").append(isPrelBurnerValid()).append(", ");
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("statusStage1 = ").append(isStatusStage1()).append(", ");
        sb.append("statusStage2 = ").append(isStatusStage2());
        sb.append(')');

        return sb.toString();
    }
}
