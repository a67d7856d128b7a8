package com.welvera.easy.product.model;

import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.Arrays;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * Five-byte reference: manufacturer code (2 bytes, big-endian), device type (2 bytes, big-endian),
 * application version (1 byte); equality and hash use only these bytes.
 */
public class ProductCatalogReference {

    private static final String PRODUCT_CATALOG_REFERENCE = "Product Catalog Reference";

    private byte[] pcr;

    private int manufacturerCode;

    private int deviceType;

    private int applicationVersion;

    public ProductCatalogReference(int manufacturerCode, int deviceType, int applicationVersion) {
        this.manufacturerCode = manufacturerCode;
        this.deviceType = deviceType;
        this.applicationVersion = applicationVersion;
        // set the 5 bytes array of the product catalog reference
        pcr = new byte[5];
        // first byte is the most significant byte (bit 15 to bit 8) of the manufacturer code
        pcr[0] = (byte) ((manufacturerCode >>> 8) & 0xFF);
        // second byte is the least significant byte (bit 7 to bit 0) of the manufacturer code
        pcr[1] = (byte) (manufacturerCode & 0xFF);
        // third byte is the most significant byte (bit 15 to bit 8) of the device type
        pcr[2] = (byte) ((deviceType >>> 8) & 0xFF);
        // fourth byte is the least significant byte (bit 7 to bit 0) of the device type
        pcr[3] = (byte) (deviceType & 0xFF);
        // last byte is the application version
        pcr[4] = (byte) (applicationVersion & 0xFF);
    }

    /**
     * The array is copied, so later changes to the caller's array do not affect this reference;
     * the numeric fields stay 0 and are decoded lazily by the getters.
     */
    public ProductCatalogReference(byte[] bytes) {
        if (bytes.length != 5) {
            throw new ValidationException(PRODUCT_CATALOG_REFERENCE,
                    "The array passed to the Product Catalog Reference constructor is not a 5 bytes length array.");
        }
        this.pcr = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Ten hex digits decode to exactly five bytes, for example "00C5012A03" gives manufacturer
     * 0x00C5, device type 0x012A, version 3.
     */
    public ProductCatalogReference(String reference) {
        if (reference == null || reference.length() != 10) {
            throw new ValidationException(PRODUCT_CATALOG_REFERENCE,
                    "The string passed to the Product Catalog Reference constructor is not a 10 caracters string.");
        }
        HexBinaryAdapter adapter = new HexBinaryAdapter();
        byte[] result = adapter.unmarshal(reference);
        pcr = result;
    }

    /**
     * Transform the pcr as Hex String representation, each byte written as two upper case hex digits.
     */
    @Override
    public String toString() {
        // Same hex form as the string constructor accepts, so toString output can be passed back
        // to rebuild an equal reference.
        StringBuilder result = new StringBuilder();
        for (byte b : pcr) {
            result.append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(pcr);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProductCatalogReference)) {
            return false;
        }
        ProductCatalogReference other = (ProductCatalogReference) obj;
        return Arrays.equals(pcr, other.pcr);
    }

    /**
     * @return the byte[]
     */
    public byte[] getBytes() {
        // The internal array is returned directly, so writing into it changes this reference's
        // value and hash code.
        return pcr;
    }

    /**
     * get the manufacturer code. This is a 16 bits value. The most significant byte is 8 bits 15 to 8 The least significant byte is 8 bits 0to 7.
     * 
     * @return The manufacturer code.
     */
    public int getManufacturer() {
        // A zero field means "not yet decoded", so a real manufacturer code of 0 is recomputed
        // from the bytes on every call; the result is the same either way.
        if (manufacturerCode == 0 && pcr != null && pcr.length == 5) {
            manufacturerCode = ((pcr[0] & 0xFF) << 8) + (pcr[1] & 0xFF);
        }
        return manufacturerCode;
    }

    /**
     * get the Device type. This is a 16 bits value. The most significant byte is 8 bits 15 to 8 The least significant byte is 8 bits 0to 7.
     * 
     * @return The type of the product.
     */
    public int getDeviceType() {
        if (deviceType == 0 && pcr != null && pcr.length == 5) {
            // Bytes are masked before shifting so a negative byte is read as 0..255; 0x81 0x02
            // gives 0x8102 = 33026.
            deviceType = ((pcr[2] & 0xFF) << 8) + (pcr[3] & 0xFF);
        }
        return deviceType;
    }

    /**
     * get the application / device version. This is an 8 bits value.
     * 
     * @return The type of the application in use.
     */
    public int getApplicationVersion() {
        if (applicationVersion == 0 && pcr != null && pcr.length == 5) {
            // Masking keeps the version in 0..255 instead of a negative int for bytes at or above
            // 0x80.
            applicationVersion = pcr[4] & 0x000000FF;
        }
        return applicationVersion;
    }
}
