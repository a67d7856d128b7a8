package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.Arrays;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * Represents the Channel Catalog Reference of a channel, just like an IP address represents the ID of a computer on the
 * internet.
 *
 */
public class ChannelCatalogReference {
    private static final String CHANNEL_CATALOG_REFERENCE = "Channel Catalog Reference";
    /**
     * Always 6 bytes when built from bytes or from three codes: manufacturer code (0-1), channel
     * code (2-3), version (4-5), each big-endian.
     */
    byte[] ccr;

    /**
     * Creates a ChannelCatalogReference object from an array of bytes.
     *
     * @param bytes
     *            the channel catalog reference as an array of bytes
     * @throws ValidationException
     *             if bytes is null or bytes is not of length 6
     */
    public ChannelCatalogReference(final byte[] bytes) {
        // Null or any length other than 6 is rejected, so the range copies below always find 6
        // bytes.
        if (bytes == null || bytes.length != 6) {
            throw new ValidationException(CHANNEL_CATALOG_REFERENCE,
                    "The array passed to the "+CHANNEL_CATALOG_REFERENCE+" constructor is not a 6 bytes length array.");
        }
        // Copies the array so the caller cannot change this reference afterwards.
        this.ccr = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Creates a ChannelCatalogReference object from the manufacturer code, channel code and channel version. Each of
     * these parameters is a number from 0x0000 to 0xFFFF.
     *
     * @param manufacturerCode
     * @param channelCode
     * @param channelVersion
     */
    public ChannelCatalogReference(final int manufacturerCode, final int channelCode, final int channelVersion) {
        // Each value is split into its high and low byte
        this.ccr = new byte[6];
        // Only the low 16 bits of each int are kept; a larger value is silently truncated. For
        // example 0x1234 gives bytes 0x12, 0x34.
        this.ccr[0] = (byte) (manufacturerCode >>> 8 & 0xFF);
        this.ccr[1] = (byte) (manufacturerCode & 0xFF);
        this.ccr[2] = (byte) (channelCode >>> 8 & 0xFF);
        this.ccr[3] = (byte) (channelCode & 0xFF);
        this.ccr[4] = (byte) (channelVersion >>> 8 & 0xFF);
        this.ccr[5] = (byte) (channelVersion & 0xFF);
    }

    /**
     * Creates a ChannelCatalogReference object from a String having 12 characters.
     *
     * @param reference
     *            the String which represents the Channel Catalog Reference
     * @throws ValidationException
     *             throws an ValidationException if the length of reference is different to 12.
     */
    public ChannelCatalogReference(final String reference) {
        // A null reference throws NullPointerException here rather than ValidationException.
        if (reference.length() != 12) {
            throw new ValidationException(CHANNEL_CATALOG_REFERENCE, "The string passed to the "+CHANNEL_CATALOG_REFERENCE
                    + " constructor is not a 12 caracters string.");
        }
        final HexBinaryAdapter hexBinaryAdapter = new HexBinaryAdapter();
        // The string must be 12 hex digits, giving 6 bytes; a non-hex character makes the adapter
        // throw IllegalArgumentException.
        final byte[] result = hexBinaryAdapter.unmarshal(reference);

        this.ccr = result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        // Each byte widens to a signed int, and the 0xFF mask restores 0-255, so a byte of -1
        // prints as "FF". The result is 12 uppercase hex digits.
        for (final int i : ccr) {
            result.append(String.format("%02X", i & 0xFF));
        }

        return result.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the array content, matching equals, so references with the same bytes work as map
        // and set keys.
        result = prime * result + Arrays.hashCode(this.ccr);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ChannelCatalogReference)) {
            return false;
        }
        final ChannelCatalogReference other = (ChannelCatalogReference) obj;
        return Arrays.equals(this.ccr, other.ccr);
    }

    /**
     * Returns the array of bytes representing the Channel Catalog Reference (CCR) of this channel.
     *
     * @return this.ccr
     */
    public byte[] getBytes() {
        // Returns the internal array, not a copy, so a caller writing to it changes this reference
        // and its hash code.
        return this.ccr;
    }

    /**
     * Returns a copy of the array of bytes representing the manufacturer code of this channel.
     *
     * @return copyOfRange(this.ccr, 0, 2)
     */
    public byte[] getManufacturerCode() {
        return Arrays.copyOfRange(this.ccr, 0, 2);
    }

    /**
     * Returns a copy of the array of bytes representing the channel code of this channel.
     *
     * @return copyOfRange(this.ccr, 2, 4)
     */
    public byte[] getChannelCode() {
        return Arrays.copyOfRange(this.ccr, 2, 4);
    }

    /**
     * Returns a copy of the array of bytes representing the channel version of this channel.
     *
     * @return copyOfRange(this.ccr, 4, 6)
     */
    public byte[] getChannelVersion() {
        return Arrays.copyOfRange(this.ccr, 4, 6);
    }

    /**
     * Returns true if this Channel Catalog Reference is equal to the Channel Catalog Reference specified, without taking
     * into account the version.
     *
     * @param other
     *            the Channel Catalog Reference to compare with
     * @return true if both are equal, false otherwise
     */
    public boolean isEqualWithoutVersion(final ChannelCatalogReference other) {
        // Compares only bytes 0-3 and ignores the version; a null other throws
        // NullPointerException.
        return Arrays.equals(this.getManufacturerCode(), other.getManufacturerCode())
                && Arrays.equals(this.getChannelCode(), other.getChannelCode());
    }
}
