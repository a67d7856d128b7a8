/*
 * Numbers three names 0 to 2, with the class's own name first and the others in alphabetical
 * order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterConfig;

public class L
{
    public final static int ZWaveProtocolAdapterConfig = 0;
    public final static int getDefaultServiceRegistrationProperties = 1;
    public final static int updated = 2;
}
