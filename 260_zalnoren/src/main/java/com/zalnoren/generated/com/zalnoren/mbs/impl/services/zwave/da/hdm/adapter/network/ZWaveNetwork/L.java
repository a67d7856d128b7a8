/*
 * Assigns consecutive int values to the outer class's names and then to four nested classes, each
 * nested class taking its start from the last constant of the class it references. The outer names
 * take 0 to 20, DevConfigHandler 21 and 22, ControlEventHandler 23 and 24, HailEventHandler 25 and
 * 26, and MsgEventHandler 27 and 28, so all 29 values are distinct. The chain of references, not
 * the textual order of the classes, fixes the numbers, so relinking one class changes every class
 * that follows it in the chain.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork;

public class L {
    public static final int ZWaveNetwork = 0;
    public static final int addController = ZWaveNetwork + 1;
    public static final int addDevice = addController + 1;
    public static final int getHomeID = addDevice + 1;
    public static final int getPollQueue = getHomeID + 1;
    public static final int getZWaveDeviceSpi = getPollQueue + 1;
    public static final int handleCfgEvent = getZWaveDeviceSpi + 1;
    public static final int handleControlEvent = handleCfgEvent + 1;
    public static final int handleHailEvent = handleControlEvent + 1;
    public static final int handleMsgEvent = handleHailEvent + 1;
    public static final int init = handleMsgEvent + 1;
    public static final int isInitialized = init + 1;
    public static final int offerToPollQueue = isInitialized + 1;
    public static final int refreshOnNifOrHail = offerToPollQueue + 1;
    public static final int registerDeviceInZWaveNetwork = refreshOnNifOrHail + 1;
    public static final int removeAllDevices = registerDeviceInZWaveNetwork + 1;
    public static final int removeDevice = removeAllDevices + 1;
    public static final int replaceDevice = removeDevice + 1;
    public static final int stop = replaceDevice + 1;
    public static final int toRefreshOnNIF = stop + 1;
    public static final int updateStatusIfNeeded = toRefreshOnNIF + 1;

    public class DevConfigHandler {
        /**
         * Starts from updateStatusIfNeeded, which is 20, giving 21.
         */
        public static final int DevConfigHandler = L.updateStatusIfNeeded + 1;
        public static final int handleEvent = DevConfigHandler + 1;
    }

    public class ControlEventHandler {
        public static final int ControlEventHandler = L.DevConfigHandler.handleEvent + 1;
        /**
         * Each nested class has its own handleEvent constant, with values 22, 24, 26 and 28, so
         * the qualifying class name is what tells them apart.
         */
        public static final int handleEvent = ControlEventHandler + 1;
    }

    public class HailEventHandler {
        public static final int HailEventHandler = L.ControlEventHandler.handleEvent + 1;
        public static final int handleEvent = HailEventHandler + 1;
    }

    public class MsgEventHandler {
        public static final int MsgEventHandler = L.HailEventHandler.handleEvent + 1;
        public static final int handleEvent = MsgEventHandler + 1;
    }
}
