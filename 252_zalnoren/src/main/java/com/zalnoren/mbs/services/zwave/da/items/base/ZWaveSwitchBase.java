package com.zalnoren.mbs.services.zwave.da.items.base;

import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBinarySwitch;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/*
 * ZWaveSwitchBase.java
 *
 * This a generic Switch implementation which can be used for all Z-Wave devices
 * which behavior is as specified in the Switch interface.
 *
 */
@LogSource
public class ZWaveSwitchBase extends ZWaveMetaDeviceClass implements Switch {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSwitchBase.class);
	protected CCBinarySwitch ccBinarySwitch;

	@Override
	public void init(ZWaveNetworkAccess network_access) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(network_access);
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveSwitchBase.java", 38, 6, "Initializing - ZWaveSwitchBase", new Object[0]);
		}
		// accessor methods for controlling Binary Switch Command Class (command class 37)
		ccBinarySwitch = (CCBinarySwitch)getCommandClass(CCBinarySwitch.COMMAND_CLASS_BINARY_SWITCH);
	}

	public boolean isOn() throws IOException {
		// Like the other switch calls, this needs init to have run and dispose not to have run
		// yet.
		return ccBinarySwitch.status();
	}

	public void on() throws IOException {
		ccBinarySwitch.on();
		// The state is read back after the command, so the reported "on" value is the state the
		// device reports.
		getAfterSet();
	}

	public void off() throws IOException {
		ccBinarySwitch.off();
		getAfterSet();
	}

	public Class<?> getDeviceClassInterface() {
		return Switch.class;
	}

	public void processWakeUp() {
		//no processing necessary to be done for the Switch interface
	}

	public void processNIF() {
		//no processing necessary to be done for the Switch interface
	}

	public void doInitialRead() {
	}

	public void doFakeInitialRead() {
	}

	public void poll() throws Exception {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveSwitchBase.java", 94, 10, "DeviceClass: %s",
					new Object[]{this.getDeviceClassInterface()});
		}
		// Z-Wave Plus devices are skipped, so for them "on" changes come only from the read-back
		// after on and off.
		if (!zwNetAccess.getDevice().isPlus()) { // only for devices that are not Z-Wave Plus
			zwNetAccess.deviceClassObjectPropertyChanged("on", isOn());
		}
	}

	protected void doGetAfterSet(int successTask, int remainingTasks) throws Exception {
		// read back the current state and report it
		zwNetAccess.deviceClassObjectPropertyChanged("on", ccBinarySwitch.status());
	}

	@Override
	public void dispose() {
		super.dispose();
		// Calls made after dispose fail with a NullPointerException instead of reaching the
		// device.
		this.ccBinarySwitch = null;
	}

}
