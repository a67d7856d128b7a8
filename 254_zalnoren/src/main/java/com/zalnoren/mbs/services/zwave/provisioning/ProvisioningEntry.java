/*
 * Pairs a DSK byte array with its set of information types and compares two entries by DSK
 * contents and set equality. parseProvisioningEntry builds an entry from a byte array that holds
 * the DSK followed by encoded information records.
 */
package com.zalnoren.mbs.services.zwave.provisioning;

import java.util.Arrays;
import java.util.Set;

public final class ProvisioningEntry
{
    private final byte[] dsk;
    private final Set<InformationType> infoTypes;

    public ProvisioningEntry(byte[] dsk, Set<InformationType> infoTypes)
    {
        this.dsk = dsk;
        this.infoTypes = infoTypes;
    }

    public byte[] getDsk()
    {
        return dsk;
    }

    public Set<InformationType> getInfoTypes()
    {
        return infoTypes;
    }

    /**
     * Arrays.equals compares the DSK by contents, and hashCode uses Arrays.hashCode on it so that
     * equal entries hash alike.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(! (o instanceof ProvisioningEntry))
        {
            return false;
        }
        ProvisioningEntry that = (ProvisioningEntry)o;
        if(! Arrays.equals( dsk, that.dsk))
        {
            return false;
        }
        return infoTypes.equals( that.infoTypes);
    }

    @Override
    public int hashCode()
    {
        int result = Arrays.hashCode( dsk);
        result = 31 * result + infoTypes.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "ProvisioningEntry{" + "dsk=" + Arrays.toString( dsk) + ", infoTypes=" + infoTypes + '}';
    }

    public static ProvisioningEntry parseProvisioningEntry(byte[] data, int start, int dskLen)
    {
        ProvisioningEntry result = null;

        // A zero-length DSK gives null rather than an entry, so callers must check the result.
        if(dskLen == 0)
        {
            return null;
        }

        byte[] dsk = new byte[dskLen];
        System.arraycopy(data, start, dsk, 0, dsk.length );
        // Information records are read from just after the DSK to the end of data.
        Set<InformationType> info = InformationType.parseInformationTypes(data, start + dskLen );
        result = new ProvisioningEntry(dsk, info);

        return result;
    }
}
