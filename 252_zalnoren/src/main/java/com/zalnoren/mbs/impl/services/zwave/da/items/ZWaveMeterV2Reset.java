/*
 * Offers a MeterReset device class only for meters whose supported-scales report allows a reset.
 * init takes the cached report, or queries it, and throws so that the class is not offered when
 * the report cannot be read or forbids a reset. After init succeeds, reset forwards straight to
 * the meter command class. There is no value to read or poll, so the lifecycle hooks do nothing.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.MeterReset;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@ZWaveCommandClassId(CCMeter.COMMAND_CLASS_METER)
@ZWaveRequiredCommandClasses(CCMeter.COMMAND_CLASS_METER)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
@LogSource
public class ZWaveMeterV2Reset extends ZWaveMetaDeviceClass implements MeterReset {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMeterV2Reset.class);

    private CCMeter ccMeter;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
            ZWaveUnsupportedDeviceException {

        super.init(zWaveNetworkAccess);

        if (logger.enabled)
            logger.trace_debug_new("ZWaveMeterV2Reset.java", 44, 6, "Initializing - ZWaveMeterV1", new Object[] {});

        ccMeter = (CCMeter)getCommandClass(CCMeter.COMMAND_CLASS_METER);
        // make the meter reset available only for capable devices
        CCMeter.MeterSupportedReport supportedReport = ccMeter.getCachedSupportedMeterScales();
        // A cached report avoids another round trip to the device. Only when none is cached is the
        // device queried.
        if(supportedReport == null){
            try {
                supportedReport = ccMeter.getSupportedMeterScales();
            }
            catch (IOException ioe) {
                // A failed query is reported as missing information, which is separate from an
                // explicit refusal.
                throw createZWaveInsufficientInformationException(ioe, "Could not get the supported meter scales report!");
            }
        }
        if(!supportedReport.resetAllowed){
            // The device answered but does not permit a reset, so it is reported as unsupported.
            throw createZWaveUnsupportedDeviceException(new IOException(), "The device does not support meter reset functionality!");
        }
    }

    // Needs a successful init and no dispose since then, because both set ccMeter.
    public void reset() throws IOException {
        ccMeter.reset();
    }

    @Override
    public Class<?> getDeviceClassInterface() {
        return MeterReset.class;
    }

    @Override
    public void processWakeUp() {

    }

    @Override
    public void processNIF() {

    }

    @Override
    public void doInitialRead() {

    }

    @Override
    public void doFakeInitialRead() {

    }

    @Override
    public void poll() throws Exception {

    }

    @Override
    protected void doGetAfterSet(int a_cmdClass, int a_version) throws Exception{
    }

    
    @Override
    public void dispose() {
        super.dispose();
        // Cleared after the base dispose, so reset cannot be used once the device class has been
        // disposed.
        ccMeter = null;
    }


}
