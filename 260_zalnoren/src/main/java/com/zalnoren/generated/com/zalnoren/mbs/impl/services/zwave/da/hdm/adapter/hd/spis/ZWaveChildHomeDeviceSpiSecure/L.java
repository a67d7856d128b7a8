/*
 * Numbers seven names 0 to 6 in character-code order after the class's own name, so
 * getDefaultMinimalPollingInterval (2) precedes getDisableFullPoll (3) because e sorts before i.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveChildHomeDeviceSpiSecure;

public class L
{
    public final static int ZWaveChildHomeDeviceSpiSecure = 0;
    public final static int doAddDCO = 1;
    public final static int getDefaultMinimalPollingInterval = 2;
    public final static int getDisableFullPoll = 3;
    public final static int getMinimalPollingInterval = 4;
    public final static int getUID = 5;
    public final static int initializeSecureChildSpi = 6;
}
