/*
 * Holds the raw bytes of the non-critical name information type (0x32). The parsing constructor
 * copies as many bytes as the length byte at start gives, beginning one byte after it.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

import java.util.Arrays;

public final class Name extends InformationType
{
    public static final int NAME_INFORMATION_TYPE = 0x32;
    private final byte[] name;

    /**
     * Create a Name Information Type
     */
    public Name(byte[] name)
    {
        super(NAME_INFORMATION_TYPE, name.length);
        this.name = name;
    }

    /**
     * Parse existing Name Information Type
     * @param data
     * @param start
     */
    public Name(byte[] data, int start)
    {
        super(NAME_INFORMATION_TYPE, data[ start] & 0xFF);

        this.name = new byte[ this.length()];

        System.arraycopy( data, start + 1, this.name, 0, this.length());
    }


    public byte[] getName()
    {
        return name;
    }

    @Override
    public byte[] toByteArray()
    {
        // Two header bytes come before the data: 0x32 << 1, which is 0x64, and the data length
        // cast to a byte.
        byte[] result = new byte[ 2 + name.length];

        result[0] = (byte)( NAME_INFORMATION_TYPE << 1 );
        result[1] = (byte)name.length;
        System.arraycopy( name, 0, result, 2, name.length);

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
        return "Name{" + "name=" + Arrays.toString( name) + '}';
    }
}
