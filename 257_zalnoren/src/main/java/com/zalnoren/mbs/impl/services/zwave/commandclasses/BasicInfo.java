/*
 * Implements the basic command class for one device instance: set sends one value byte, and get
 * sends a request, checks that the reply is the expected report and returns its first parameter as
 * unsigned. No device data is cached, so fillCache, store, restore and toString do no work and
 * leave streams and buffers untouched.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBasic;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic command class (0x20).
 */
@CommandClass(CCBasic.COMMAND_CLASS_BASIC)
@MinVersion(1)
@MaxVersion(1)
@HumanReadableName("Basic")
@PlaceHolder(false)
@LogSource
public class BasicInfo extends TZWaveCommandClass implements CCBasic, ClassInfoProvider{

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(BasicInfo.class);
    
    public BasicInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
    }

    /**
     * Always reports false because nothing is ever cached.
     */
    @Override
    public boolean fillCache() {
        // NOP
        return false;
    }

    @Override
    public void restore(InputStream is) throws IOException {
        // NOP
    }

    @Override
    public void store(OutputStream os) throws IOException {
        // NOP
    }

    @Override
    public StringBuffer toString(StringBuffer sb) {
        return sb;
    }
    
    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_BASIC;
    }

    @Override
    public void resetFailCounter() {
        // Resets the fail counter that the superclass holds.
        this.fic.resetCounters();
    }
    
    /**
     * Only the low byte of value is sent; for example 255 goes out as 0xFF and 256 as 0x00.
     */
    public void set(int value) throws IOException {
        // basic set
        sendMayBeMultiChannel(COMMAND_CLASS_BASIC, 
                            1,
                            new byte[] {(byte)value}, null);
    }
    
    public int get() throws IOException {        
        // wait for report
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // basic get
        sendMayBeMultiChannel(COMMAND_CLASS_BASIC, 
                            2,
                            null, resp);
        
        // basic report
        if (checkExpectedReport(COMMAND_CLASS_BASIC, 
                                3, resp[0])) {
            byte[] params = resp[0].getParameters();
            // Masked so that a byte 0xFF yields 255.
            return params[0] & 0xFF;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }

}
