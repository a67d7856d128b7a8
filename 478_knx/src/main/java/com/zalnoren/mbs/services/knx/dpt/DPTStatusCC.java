/*
 * Packs a chiller status into five bytes. Bytes 0–1 hold a signed 16-bit raw temperature with the
 * high byte first, byte 2 holds an unsigned 0–100 value, and bit indexes 0 to 7 of byte 4 hold
 * eight flags. The field constructor allocates the array and runs every setter. The byte-array
 * constructor gives pduData over to AbstractDPT with major 215. Byte 3 is neither written nor read
 * by any method here, so after the field constructor it stays zero.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTStatusCC extends AbstractDPT
{
    public static final int DPT_STATUS_CC_MINOR = 101;

    public DPTStatusCC(int tempChiller, int prelChiller, boolean tempChillerValid,
                boolean prelChillerValid, boolean status, boolean fault,
                boolean offPerm, boolean reqNextStage, boolean reqNextBoiler,
                boolean reducedAvailability)
    {
        super(215, DPT_STATUS_CC_MINOR);
        // Five bytes match the 40 bits of getPDUBitsLength. The array must be allocated before the
        // setters run, because they index into it.
        this.pduData = new byte[5];

        setTempChiller(tempChiller);
        setPrelChiller(prelChiller);
        setTempChillerValid(tempChillerValid);
        setPrelChillerValid(prelChillerValid);
        setStatus(status);
        setFault(fault);
        setOffPerm(offPerm);
        setReqNextStage(reqNextStage);
        setReqNextBoiler(reqNextBoiler);
        setReducedAvailability(reducedAvailability);
    }

    public DPTStatusCC(byte[] pdu) throws DPTException
    {
        super(pdu, 215, DPT_STATUS_CC_MINOR);
    }

    public int getPDUBitsLength()
    {
        return 40;
    }

    public int getTempChiller()
    {
        // The high byte is not masked, so it is sign-extended. For example, bytes 0x0A and 0x28
        // give 2600, while 0xF6 and 0x28 give -10 << 8 | 0x28 = -2520. The low byte is masked so
        // it always adds 0–255.
        return ((this.pduData[0] << 8) | (this.pduData[1] & 0xff));
    }

    public void setTempChiller(int tempChiller)
    {
        // The check runs on the raw value divided by 50, and the raw int is what gets stored. The
        // bounds -273.0 and 655.343 match raw values -13650 to about 32767.15, so any raw value
        // inside them fits a signed 16-bit field and reads back unchanged. For example, 2600 / 50
        // = 52.0.
        float floatValue = tempChiller / 50.0F;

        assertRange(-273.0, 655.343, floatValue);

        // The low byte goes to index 1 and the high byte to index 0. For example, 2600 = 0x0A28
        // stores 0x28 and 0x0A, while -2520 stores 0x28 and 0xF6, because >> keeps the sign.
        this.pduData[1] = (byte)(tempChiller & 0xff);
        this.pduData[0] = (byte)((tempChiller >> 8) & 0xff);

    }

    public void setPrelChiller(int prelChiller)
    {
        // The value is bounded to 0–100 so it fits byte 2 unsigned; getPrelChiller masks with 0xff
        // when reading it back.
        assertRange(0, 100, prelChiller);
        this.pduData[2] = (byte)(prelChiller & 0xff);
    }

    public int getPrelChiller()
    {
        return (this.pduData[2] & 0xff);
    }

    public void setTempChillerValid(boolean tempBoilerValid)
    {
        // All eight flags share byte 4, at bit indexes 0 to 7 in the same order as the
        // constructor's boolean parameters. Each setter stores setBit's result back into that
        // byte, and each is-method reads the same index.
        this.pduData[4] = setBit(this.pduData[4], 0, tempBoilerValid);
    }

    public void setPrelChillerValid(boolean prelChillerValid)
    {
        this.pduData[4] = setBit(this.pduData[4], 1, prelChillerValid);
    }

    public void setStatus(boolean status)
    {
        this.pduData[4] = setBit(this.pduData[4], 2, status);
    }

    public void setFault(boolean fault)
    {
        this.pduData[4] = setBit(this.pduData[4], 3, fault);
    }

    public void setOffPerm(boolean offPerm)
    {
        this.pduData[4] = setBit(this.pduData[4], 4, offPerm);
    }

    public void setReqNextStage(boolean reqNextStage)
    {
        this.pduData[4] = setBit(this.pduData[4], 5, reqNextStage);
    }

    public void setReqNextBoiler(boolean reqNextBoiler)
    {
        this.pduData[4] = setBit(this.pduData[4], 6, reqNextBoiler);
    }

    public void setReducedAvailability(boolean reducedAvailability)
    {
        this.pduData[4] = setBit(this.pduData[4], 7, reducedAvailability);
    }

    public boolean isTempChillerValid()
    {
        return isBitSet(this.pduData[4], 0);
    }

    public boolean isPrelChillerValid()
    {
        return isBitSet(this.pduData[4], 1);
    }

    public boolean isStatus()
    {
        return isBitSet(this.pduData[4], 2);
    }

    public boolean isFault()
    {
        return isBitSet(this.pduData[4], 3);
    }

    public boolean isOffPerm()
    {
        return isBitSet(this.pduData[4], 4);
    }

    public boolean isReqNextStage()
    {
        return isBitSet(this.pduData[4], 5);
    }

    public boolean isReqNextBoiler()
    {
        return isBitSet(this.pduData[4], 6);
    }

    public boolean isReducedAvailability()
    {
        return isBitSet(this.pduData[4], 7);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(150);
        sb.append("DPTStatusCC (");
        toStringCommon(sb);
        // The temperature is printed as the raw stored int, not divided by 50.
        sb.append("tempChiller = ").append(getTempChiller()).append(", ");
        sb.append("prelChiller = ").append(getPrelChiller()).append(", ");
        sb.append("tempChillerValid = ").append(isTempChillerValid()).append(", ");
        sb.append("prelChillerValid = ").append(isPrelChillerValid()).append(", ");
        sb.append("status = ").append(isStatus()).append(", ");
        sb.append("fault = ").append(isFault()).append(", ");
        sb.append("offPerm = ").append(isOffPerm()).append(", ");
        sb.append("reqNextStage = ").append(isReqNextStage()).append(", ");
        sb.append("reqNextBoiler = ").append(isReqNextBoiler()).append(", ");
        sb.append("reducedAvailability = ").append(isReducedAvailability());
        sb.append(')');

        return sb.toString();
    }
}
