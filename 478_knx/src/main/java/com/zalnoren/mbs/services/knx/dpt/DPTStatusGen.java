/*
 * Packs a general status of five flags into bit indexes 0 to 4 of a single byte; indexes 5 to 7
 * are never set or read. The field constructor allocates the byte and sets each flag through its
 * setter. The byte-array constructor passes the bytes to AbstractDPT with major 21 and minor 1.
 * DPTStatusRCC and DPTStatusRHC share major 21 but use minors 105 and 102.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusGen extends AbstractDPT
{
    public static final int DPT_STATUSGEN = 1;

    public DPTStatusGen(boolean outOfService, boolean fault, boolean overridden,
                  boolean inAlarm, boolean alarmUnAck)
    {
        super(21, DPT_STATUSGEN);
        // One byte matches the 8 bits of getPDUBitsLength, and it must exist before the setters
        // write into it.
        this.pduData = new byte[1];

        setOutOfService(outOfService);
        setFault(fault);
        setOverridden(overridden);
        setInAlarm(inAlarm);
        setAlarmUnAck(alarmUnAck);
    }

    public DPTStatusGen(byte[] pdu) throws DPTException
    {
        super(pdu, 21, DPT_STATUSGEN);
    }

    public int getPDUBitsLength()
    {
        return 8;
    }

    public void setOutOfService(boolean outOfService)
    {
        // The bit indexes are: outOfService 0, fault 1, overridden 2, inAlarm 3 and alarmUnAck 4.
        // Each setter stores setBit's result back into byte 0, and the getters read the same
        // indexes.
        this.pduData[0] = setBit(this.pduData[0], 0, outOfService);
    }

    public void setFault(boolean fault)
    {
        this.pduData[0] = setBit(this.pduData[0], 1, fault);
    }

    public void setOverridden(boolean overridden)
    {
        this.pduData[0] = setBit(this.pduData[0], 2, overridden);
    }

    public void setInAlarm(boolean inAlarm)
    {
        this.pduData[0] = setBit(this.pduData[0], 3, inAlarm);
    }

    public void setAlarmUnAck(boolean alarmUnAck)
    {
        this.pduData[0] = setBit(this.pduData[0], 4, alarmUnAck);
    }

    public boolean isOutOfService()
    {
        return isBitSet(this.pduData[0], 0);
    }

    public boolean isFault()
    {
        return isBitSet(this.pduData[0], 1);
    }

    public boolean isOverridden()
    {
        return isBitSet(this.pduData[0], 2);
    }

    public boolean isInAlarm()
    {
        return isBitSet(this.pduData[0], 3);
    }

    public boolean isAlarmUnAck()
    {
        return isBitSet(this.pduData[0], 4);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);

        sb.append("DPTStatusGen (");
        toStringCommon(sb);
        // Fields are printed in bit-index order, from index 0 to index 4.
        sb.append("outOfService = ").append(isOutOfService()).append(", ");
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("overridden = ").append(isOverridden()).append(", ");
        sb.append("inAlarm = ").append(isInAlarm()).append(", ");
        sb.append("alarmUnAck = ").append(isAlarmUnAck()).append(", ");
        sb.append(')');

        return sb.toString();
    }

}
