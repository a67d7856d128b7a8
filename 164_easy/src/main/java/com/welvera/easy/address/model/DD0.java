package com.welvera.easy.address.model;

import com.hg.osgi.fwk.utils.validation.ValidationException;

/**
 * Class of the DD0 bytes defined as an array of 2 bytes,
 * made of 4 nibbles: medium type, firmware type, version and sub code.
 *
 */
public class DD0 {
    private int dd0;

    /**
     * Creates a DD0.
     *
     * @param bytes bytes collection
     */
    public DD0(final byte[] bytes) {

        // A null array throws NullPointerException here rather than ValidationException.
        if (bytes.length != 2) {
            throw new ValidationException("DD0", "The byte array argument is not a 2 bytes array.");
        }
        // Masking each byte with 0xFF stops sign extension, so {0xF1, 0x23} gives 0xF123 rather
        // than a negative int.
        this.dd0 = ((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Nibbles are read high to low: 0xF123 gives mediumType 15, firmwareType 1, version 2,
        // subCode 3.
        int mediumType = (dd0 & 0xF000) >> 12;
        int firmwareType = (dd0 & 0x0F00) >> 8;
        int version = (dd0 & 0x00F0) >> 4;
        int subCode = (dd0 & 0x000F);

        return "DD0 [mediumType=" + mediumType + " firmwareType=" + firmwareType + " version=" + version + " subCode="
               + subCode + "]";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + dd0;
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DD0)) {
            return false;
        }
        DD0 other = (DD0) obj;
        return dd0 == other.dd0;
    }
}
