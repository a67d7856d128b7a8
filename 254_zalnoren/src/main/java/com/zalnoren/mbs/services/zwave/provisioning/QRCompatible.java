package com.zalnoren.mbs.services.zwave.provisioning;

/**
 * Class responsible to represent information types that are not according to the Z-Wave specification,
 * but they are found in QR codes.
 */
public class QRCompatible extends InformationType
{
    private final byte[] qrSpecificData;

    public QRCompatible(int type, byte[] specificData)
    {
        super(type, specificData.length );
        this.qrSpecificData = specificData;
    }

    /**
     * inData[from] is the length byte; the data is copied from from + 1.
     */
    public QRCompatible(int type, byte[] inData, int from)
    {
        super(type, inData[from] & 0xFF );
        this.qrSpecificData = new byte[ length];
        System.arraycopy( inData, from + 1, this.qrSpecificData, 0, length );
    }

    @Override
    public byte[] toByteArray()
    {
        byte[] res = new byte[ length + 2];
        // Unlike the other types, the type is written unshifted, so this output does not match
        // what parseInformationTypes reads.
        res[0] = (byte)type;
        res[1] = (byte)length;

        System.arraycopy(qrSpecificData, 0, res, 2, length );
        return res;
    }

    public byte[] getQrSpecificData()
    {
        return qrSpecificData;
    }

    @Override
    public boolean isCritical()
    {
        return false;
    }
}
