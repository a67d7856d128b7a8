/*
 * Assigns each listed name its own int. The class's own name takes 0, and the rest follow in
 * character-code order, with capitals before lower case, so addNetworkDeviceConfigurator (1) comes
 * ahead of addedProvider (2).
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter;

public class L
{
    public final static int ZWaveProtocolAdapter = 0;
    public final static int addNetworkDeviceConfigurator = 1;
    public final static int addedProvider = 2;
    public final static int dcDatabaseUpdated = 3;
    public final static int processController = 4;
    public final static int reInit = 5;
    public final static int registerHomeProtocolAdapter = 6;
    public final static int removeNetworkDeviceConfigurator = 7;
    public final static int removedProvider = 8;
    public final static int run = 9;
    public final static int stop = 10;
    public final static int stopAll = 11;
    public final static int stopController = 12;
    public final static int unregisterHomeProtocolAdapter = 13;
    
    /**
     * The nested class carries the count on from 14 rather than restarting at 0, so no value in
     * the file is shared between outer and nested names.
     */
    public class HomeProtocolAdapterImpl
    {
        public final static int HomeProtocolAdapterImpl = 14;
        public final static int addHomeDevice = 15;
        public final static int getInfo = 16;
        public final static int removeHomeDevice = 17;
        public final static int searchHomeDevices = 18;
        public final static int setHomeDeviceAdminSpi = 19;
    }
}
