/*
 * Declares a single constant, 0, for the one listed name.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.InvalidZWaveDeviceClassSpiException;

public class L
{
    public final static int InvalidZWaveDeviceClassSpiException = 0;
}
