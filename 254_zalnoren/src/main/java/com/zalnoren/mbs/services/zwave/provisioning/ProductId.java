/*
 * Holds manufacturer, product type, product id, application version and sub-version for the
 * non-critical information type 0x01. They are laid out as eight data bytes after the length byte
 * and are written back in the same order.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

public final class ProductId extends InformationType
{
    public static final int PRODUCT_ID_INFORMATION_TYPE = 0x01;

    /**
     * The first three fields are 16-bit values stored high byte first; the two version fields are
     * single bytes.
     */
    private final int manufacturerID;
    private final int productType;
    private final int productId;
    private final int applicationVersion;
    private final int applicationSubVersion;

    /**
     * Create a ProductId Information Type
     */
    public ProductId(int manufacturerID, int productType, int productId, int applicationVersion, int applicationSubVersion)
    {
        super(PRODUCT_ID_INFORMATION_TYPE, 8);

        this.manufacturerID = manufacturerID;
        this.productType = productType;
        this.productId = productId;
        this.applicationVersion = applicationVersion;
        this.applicationSubVersion = applicationSubVersion;
    }

    /**
     * Parse existing ProductId Information Type
     * @param data
     * @param start
     */
    public ProductId(byte[] data, int start)
    {
        // data[start] is the length byte, and the fields follow at start+1 through start+8.
        super(PRODUCT_ID_INFORMATION_TYPE, data[ start] & 0xFF);

        // Each 16-bit field joins two bytes high first; for example, 0x01 then 0x2C gives 300.
        this.manufacturerID = ( data[ start + 1] & 0xFF ) << 8 | ( data[ start + 2] & 0xFF );
        this.productType = ( data[ start + 3] & 0xFF ) << 8 | ( data[ start + 4] & 0xFF );
        this.productId = ( data[ start + 5] & 0xFF ) << 8 | ( data[ start + 6] & 0xFF );
        this.applicationVersion = data[ start + 7] & 0xFF;
        this.applicationSubVersion = data[ start + 8] & 0xFF;
    }


    public int getManufacturerID()
    {
        return manufacturerID;
    }

    public int getProductType()
    {
        return productType;
    }

    public int getProductId()
    {
        return productId;
    }

    public int getApplicationVersion()
    {
        return applicationVersion;
    }

    public int getApplicationSubVersion()
    {
        return applicationSubVersion;
    }

    @Override
    public byte[] toByteArray()
    {
        // The header is 0x02 and 8, then each 16-bit field is split high byte first, so a
        // manufacturerID of 300 becomes 0x01, 0x2C. Bits above 0xFFFF are lost.
        return new byte[]
        {
            PRODUCT_ID_INFORMATION_TYPE << 1, 8, (byte)( manufacturerID >> 8 ), (byte)( manufacturerID & 0xFF), (byte)( productType >> 8 ),
            (byte)( productType & 0xFF), (byte)( productId >> 8 ), (byte)( productId & 0xFF), (byte)( applicationVersion),
            (byte)( applicationSubVersion & 0xFF)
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
        return "ProductId{" + "manufacturerID=" + manufacturerID + ", productType=" + productType + ", productId=" + productId + ", applicationVersion=" + applicationVersion + ", applicationSubVersion=" + applicationSubVersion + '}';
    }
}
