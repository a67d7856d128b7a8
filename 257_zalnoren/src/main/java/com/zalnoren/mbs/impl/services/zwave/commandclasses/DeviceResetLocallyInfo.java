/*
 * Handles the device reset locally command class for one device instance without keeping any state
 * of its own. It sends no commands: fillCache reports false, store and restore move no bytes, and
 * toString returns the buffer unchanged. What it does is report its command class constant and
 * clear the inherited fail counters.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.commandclasses.CCDeviceResetLocally;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * CC that allows a user to reset a Z-Wave device (by physical interaction with that device) that is no longer
 * part of a network and notify the controller of this event.
 *
 */
@CommandClass(CCDeviceResetLocally.COMMAND_CLASS_DEVICE_RESET_LOCALLY)
@MinVersion(1) @MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Device Reset Locally")
@PlaceHolder(false)
@LogSource
public class DeviceResetLocallyInfo extends TZWaveCommandClass implements CCDeviceResetLocally, ClassInfoProvider{
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DeviceResetLocallyInfo.class);
    
    public DeviceResetLocallyInfo(ZWaveCtrl mng, ZWaveDev dev, int instance, boolean isSecure){
        // Hands the superclass the node taken from dev.zwdev, not the ZWaveDev itself, together
        // with the instance number and secure flag.
        super(mng, dev.zwdev, instance, isSecure);
    }
    
    public boolean fillCache() {
        return false;
    }
    
    /**
     * Reads nothing, which matches store writing nothing, so the stored data for this class is
     * empty and restore must consume no bytes.
     */
    public void restore(InputStream ins) throws IOException {}
    
    public void store(OutputStream ostr) throws IOException {}
    
    @Override
    public StringBuffer toString(StringBuffer sb) {
        return sb;
    }
    
    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_DEVICE_RESET_LOCALLY;
    }
    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }
};
