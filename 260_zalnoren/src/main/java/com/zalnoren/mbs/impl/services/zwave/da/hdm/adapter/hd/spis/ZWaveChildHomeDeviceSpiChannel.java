/*
 * Models one endpoint of a multi-channel device as its own child device, identified by the parent
 * UID plus the channel number. Its command classes come from the parent's cached multi-channel
 * capability report for that channel. A command class gets a device class object only when the
 * device reports it, and polling properties and secure children are left out.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * Child spi of a multi channel device, uniquely identified by the parent UID and the channel.
 */
@LogSource
public class ZWaveChildHomeDeviceSpiChannel extends ZWaveHomeDeviceSpiBase {
    
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveChildHomeDeviceSpiChannel.class);

    private static final String UID_CHILD_CHANNEL_TEMPLATE = "%s#%d";
    
    public ZWaveChildHomeDeviceSpiChannel(final ZWaveDevice zwaveDev, final ZWaveHomeDeviceSpiBase parent, int channel, boolean inInit) throws Exception{
	// The channel number fills both the channel and the instance arguments of the base
	// constructor, while security is inherited from the parent.
	super(zwaveDev, parent.hdaSpi, parent.dcDB, parent.zwNet, parent, channel, channel, parent.isSecure, inInit);
	initializeDevicePropertiesChildInstance();
	initializeDeviceSpi(inInit);
    }

    @Override
    public String getUID() {
        // With parent UID P and channel 3, the UID is "P#3".
        return String.format(UID_CHILD_CHANNEL_TEMPLATE, getParentUID(), channel);
    }

    @Override
    public String getType() {
        return "Z-Wave Child Device";
    }

    @Override
    public boolean getDisableFullPoll() {
        return parent.disableFullPoll;
    }

    @Override
    protected void initializeDevicePropertiesPolling() {
	//no polling properties for channel child devices
    }

    protected void initializeSecureChildSpi() throws Exception {
	//no secure child for channel devices
    }

    @Override
    protected boolean doAddDCO(int commandClassId) throws IOException {
        // Accepts only command classes that the device itself reports.
        return deviceContainsCommandClass(commandClassId);
    }

    @Override
    protected int[] getCommandClasses() {
	// The multi-channel class is looked up on the parent's channel, through the secure or plain
	// accessor depending on isSecure. Its cached capability report for this child's channel
	// supplies the list, and null is returned when either the class or the report is missing.
	CCMultiChannel mi = (CCMultiChannel) (isSecure ? dev.getSecureZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, parent.channel) : dev.getZWaveCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, parent.channel));
        if(mi != null){
            CCMultiChannel.CapabilityReport capReport = mi.getCachedCapability(channel);
            return (capReport != null) ? capReport.cmdClasses : null;//no cached capability for this channel
        }
	return null;
    }
}
