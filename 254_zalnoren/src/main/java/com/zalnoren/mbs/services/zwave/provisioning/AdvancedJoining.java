/*
 * Holds the security classes of the critical advanced-joining information type (0x35). It is built
 * either from a key set or from a binary record, where data[start] is the length byte and the next
 * byte holds the key bits. It writes itself back as a three-byte record.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;

import java.util.Set;

public final class AdvancedJoining extends InformationType
{
    public static final int ADVANCED_JOINING_INFORMATION_TYPE = 0x35;
    private final Set<CCSecurity2.SecurityClass> keys;

    /**
     * Create a Advanced Joining Information Type
     */
    public AdvancedJoining(Set<CCSecurity2.SecurityClass> keys)
    {
        super(ADVANCED_JOINING_INFORMATION_TYPE, 1);
        this.keys = keys;
    }

    /**
     * Parse existing Advanced Joining Information Type
     * @param data
     * @param start
     */
    public AdvancedJoining(byte[] data, int start)
    {
        super(ADVANCED_JOINING_INFORMATION_TYPE, data[ start] & 0xFF);

        this.keys = CCSecurity2.SecurityClass.parseRequestedKeys( data[ start + 1]);
    }


    public Set<CCSecurity2.SecurityClass> getKeys()
    {
        return keys;
    }

    @Override
    public byte[] toByteArray()
    {
        // The first byte is the type shifted left with the critical bit set: 0x35 << 1 is 0x6A,
        // and OR-ing in 0x01 gives 0x6B. The length byte is fixed at 1, and the third byte is the
        // one CCSecurity2.SecurityClass.parseGrantedKeys makes from the key set.
        return new byte[]
        {
            (byte)InformationType.CRITICAL_MASK | ((byte)( ADVANCED_JOINING_INFORMATION_TYPE << 1 )), 1,
            CCSecurity2.SecurityClass.parseGrantedKeys( keys)
        };
    }

    @Override
    public boolean isCritical()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "AdvancedJoining{" + "keys=" + keys + '}';
    }

}
