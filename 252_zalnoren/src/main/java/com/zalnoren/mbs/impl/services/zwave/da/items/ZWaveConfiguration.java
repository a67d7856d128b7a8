/*
 * Exposes a device's configuration command class as a Configuration: get, set and reset each log
 * the parameter id and forward it to the command class in one request. init fetches the command
 * class and must run before any of them, and dispose drops it again. No initial read, polling,
 * wake-up, NIF or read-after-set handling is done, so values are read only on an explicit get.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.Configuration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@ZWaveCommandClassId(CCConfiguration.COMMAND_CLASS_CONFIGURATION)
@ZWaveRequiredCommandClasses({CCConfiguration.COMMAND_CLASS_CONFIGURATION})
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveConfiguration extends ZWaveMetaDeviceClass implements Configuration {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveConfiguration.class);

    // Assigned in init and cleared in dispose; every parameter request goes through it.
    private CCConfiguration ccConfig;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
            throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);

        if(logger.enabled) logger.trace_debug_new("Initializing - ZWaveConfiguration");

        // The cast relies on the command class found under the configuration id being a
        // CCConfiguration.
        ccConfig = (CCConfiguration) getCommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION);

        if(logger.enabled) logger.trace_debug_new("Finished.");
    }

    @Override
    public long get(int paramId) throws IOException {
        if(logger.enabled) logger.trace_debug_new("Retrieving value for parameter ID %d.", paramId);
        CCConfiguration.ConfigReport rep = ccConfig.getVar(paramId);
        // ANDing with ~0L, which has all 64 bits set, keeps every bit, so the result equals
        // rep.value as a long; a report value of 200 stays 200.
        long value = ~0L & rep.value;
        return value;
    }

    @Override
    public void set(int paramId, Configuration.ParameterLength length, long value) throws IOException {
        if(logger.enabled) logger.trace_debug("Setting value %d for parameter ID %d and length %d bytes.", value, paramId, length.value());
        // The byte count from length.value(), the same number shown in the log, is sent with the
        // parameter id and value; this method does not check the value against that length.
        ccConfig.setVar(paramId, length.value(), value);
    }

    @Override
    public void reset(int paramId) throws IOException {
        if(logger.enabled) logger.trace_debug_new("Resetting value for parameter ID %d.", paramId);
        // The reset always passes the SIZE_1 length value, whatever length the parameter was set
        // with.
        ccConfig.resetToDefault(paramId, Configuration.ParameterLength.SIZE_1.value());
    }

	@Override
	public Class<?> getDeviceClassInterface() {
		return Configuration.class;
	}

    @Override
    public void processWakeUp() {
        //this command class does not implement processWakeUp
    }

	@Override
	public void processNIF() {
		//this command class does not implement processNIF
	}
	
	@Override
	public void doInitialRead() {
		// no initial read is supported
	}
	
	@Override
	public void doFakeInitialRead() {
		//do nothing
	}

    @Override
    public void poll() throws Exception {
    	//this command class does not implement poll
    }

    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
    	//this command class does not implement doGetAfterSet
    }

    @Override
	public void dispose() {
        // Superclass cleanup runs first, then the command class is dropped; get, set and reset all
        // need ccConfig, which only init assigns.
        super.dispose();
        ccConfig = null;
    }

}
