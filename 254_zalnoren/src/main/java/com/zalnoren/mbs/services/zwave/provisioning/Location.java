/*
 * Holds the raw bytes of the non-critical location information type (0x33). The bytes are given
 * directly or copied out of a binary record whose length byte sets their count. They are written
 * back as type byte 0x66, length byte and data.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

import java.util.Arrays;

public final class Location extends InformationType
{
    public static final int LOCATION_INFORMATION_TYPE = 0x33;
    private final byte[] location;

    /**
     * Create a Location Information Type
     */
    public Location(byte[] location)
    {
        super(LOCATION_INFORMATION_TYPE, location.length);
        this.location = location;
    }

    /**
     * Parse existing Location Information Type
     * @param data
     * @param start
     */
    public Location(byte[] data, int start)
    {
        super(LOCATION_INFORMATION_TYPE, data[ start] & 0xFF);

        this.location = new byte[ this.length()];

        System.arraycopy( data, start + 1, this.location, 0, this.length());
    }

    public byte[] getLocation()
    {
        return location;
    }

    @Override
    public byte[] toByteArray()
    {
        byte[] result = new byte[ 2 + location.length];

        result[0] = (byte)( LOCATION_INFORMATION_TYPE << 1 );
        // The length is cast to a byte, so only data up to 255 bytes keeps its count when written.
        result[1] = (byte)location.length;
        System.arraycopy( location, 0, result, 2, location.length);

        return result;
    }

    @Override
    public boolean isCritical()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "Location{" + "location=" + Arrays.toString( location) + '}';
    }
}
