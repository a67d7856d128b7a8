/*
 * Holds the generic and specific device class bytes and a 16-bit installer icon type for the
 * non-critical information type 0x00. They are given directly or read as four data bytes after the
 * length byte, and they are written back in that order.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

public final class ProductType extends InformationType
{
    public static final int PRODUCT_TYPE_INFORMATION_TYPE = 0x00;

    private final int genericDeviceClass;
    private final int specificDeviceClass;
    private final int installerIconType;

    /**
     * Create a Product Type Information Type
     */
    public ProductType(int generic, int specific, int iconType)
    {
        super(PRODUCT_TYPE_INFORMATION_TYPE, 4);

        this.genericDeviceClass = generic;
        this.specificDeviceClass = specific;
        this.installerIconType = iconType;
    }

    /**
     * Parse existing  Product Type Information Type
     * @param data
     * @param start
     */
    public ProductType(byte[] data, int start)
    {
        super(PRODUCT_TYPE_INFORMATION_TYPE, data[ start] & 0xFF);

        this.genericDeviceClass = data[ start + 1] & 0xFF;
        this.specificDeviceClass = data[ start + 2] & 0xFF;
        // The icon type is two bytes high first, so 0x07 then 0x00 gives 0x0700.
        this.installerIconType = ( data[ start + 3] & 0xFF ) << 8 | ( data[ start + 4] & 0xFF );
    }


    public int getGenericDeviceClass()
    {
        return this.genericDeviceClass;
    }

    public int getSpecificDeviceClass()
    {
        return specificDeviceClass;
    }

    public int getInstallerIconType()
    {
        return installerIconType;
    }

    @Override
    public byte[] toByteArray()
    {
        // The first byte is 0x00, because type 0 shifted left is still 0 and the critical bit is
        // clear. The icon type is split back into high and low bytes.
        return new byte[]
        {
            PRODUCT_TYPE_INFORMATION_TYPE << 1, 4, (byte)genericDeviceClass, (byte)specificDeviceClass,
            (byte)( installerIconType >> 8 ), (byte)( installerIconType & 0xFF)
        };
    }

    @Override
    public boolean isCritical()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "ProductType{" + "genericDeviceClass=" + genericDeviceClass + ", specificDeviceClass=" + specificDeviceClass + ", installerIconType=" + installerIconType + '}';
    }
}
