/*
 * Represents the securely reachable side of a parent device as a child on the same channel and
 * instance, with security forced on. Its UID is the parent UID followed by ":secure". It accepts
 * command class 32 and any class the device reports, and both minimal polling intervals are zero.
 * It never creates a further secure child.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * Secure child spi, uniquely identified by the parent UID with a secure suffix.
 */
@LogSource
public class ZWaveChildHomeDeviceSpiSecure extends ZWaveHomeDeviceSpiBase {
    
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveChildHomeDeviceSpiSecure.class);

    private static final String UID_CHILD_SECURE_TEMPLATE = "%s:secure";
    
    public ZWaveChildHomeDeviceSpiSecure(final ZWaveDevice zwaveDev, final ZWaveHomeDeviceSpiBase parent, boolean inInit) throws Exception{
	// The literal true makes this child secure whatever the parent's setting.
	super(zwaveDev, parent.hdaSpi, parent.dcDB, parent.zwNet, parent, parent.channel, parent.instance, true, inInit);
	// Recorded as a string before initializeDeviceSpi runs.
	properties.put("zwave.secure", "" + isSecure);
	initializeDeviceSpi(inInit);
    }

    @Override
    public String getUID() {
        return String.format(UID_CHILD_SECURE_TEMPLATE, getParentUID());
    }

    @Override
    protected boolean doAddDCO(int commandClassId) throws IOException {
	// command class 32 is always added
	if(commandClassId == 32)
	    return true;
	else
	    return deviceContainsCommandClass(commandClassId);
    }

    @Override
    protected int getMinimalPollingInterval(ZWaveDevice dev) {
        // Zero replaces the computed minimum for this child, and the default below does the same.
        return 0;
    }

    @Override
    protected int getDefaultMinimalPollingInterval(ZWaveDevice dev) {
        return 0;
    }

    @Override
    public boolean getDisableFullPoll() {
        return parent.disableFullPoll;
    }

    /**
     * Left empty so the secure child does not nest another secure child.
     */
    protected void initializeSecureChildSpi() throws Exception {
	//this is already the secure child
    }
}
