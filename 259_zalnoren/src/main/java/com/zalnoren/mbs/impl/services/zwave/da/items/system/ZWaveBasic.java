/*
 * Offers Basic get and set for one Z-Wave node. It uses the node's Basic command-class handle when
 * init found one, and otherwise builds raw singlecast Basic messages itself. Only the system init
 * does work: it tolerates a failed base initialisation and still looks up the command class, while
 * the plain init is a logged no-op. basicGet waits for a reply that checkExpectedReport accepts,
 * and basicSet posts without waiting. The wake-up, NIF, polling and initial-read hooks are empty,
 * and the wake-up ranking is IGNORE.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBasic;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveBasicHandler;
import com.zalnoren.mbs.services.zwave.da.items.Basic;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

import org.osgi.framework.BundleContext;

@ZWaveBasicHandler
@ZWaveCommandClassId(CCBasic.COMMAND_CLASS_BASIC)
@ZWaveCommandClassVersion(1)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveBasic extends ZWaveMetaDeviceClass implements Basic, ZWaveSystemDeviceClassSpi {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveBasic.class);

	/**
	 * Null means no command-class handle was found, which switches basicGet and basicSet to the
	 * raw-message path.
	 */
	private CCBasic ccBasic;

	@Override
	public void init(ZWaveSystemNetworkAccess zWaveNetworkAccess, BundleContext bc)
			throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {

		try {
			// A ZWaveInsufficientInformationException from the base class is caught and only
			// logged, so the command-class lookup below still runs. Other exceptions propagate to
			// the caller.
			super.init(zWaveNetworkAccess);
		} catch (ZWaveInsufficientInformationException e) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveBasic.java", 54, 9,
						"Initializing - ZWaveBasic - failed to initialized super ZWaveMetaDeviceClass class.",
						new Object[0]);
			}
		}
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveBasic.java", 56, 9, "Initializing - ZWaveBasic", new Object[0]);
		}
		ccBasic = (CCBasic) getCommandClass(CCBasic.COMMAND_CLASS_BASIC);
	}

	/**
	 * Overridden so the generic entry point performs no setup; ccBasic stays unset unless the
	 * system init runs.
	 */
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveBasic.java", 66, 9, "Invoke of normal init ignored", new Object[0]);
		}
	}

	@Override
	public void systemProcessWakeUp() {
	}

	@Override
	public void systemProcessNIF() {
	}

	@Override
	public void doInitialRead() {
	}

	@Override
	public void doFakeInitialRead() {
	}
	
	@Override
	public void setStillProcessingWakeUp(boolean processing) {
	}

	@Override
	public WakeUpNIFProcessingRang getWakeUpProcessingRang() {
		return WakeUpNIFProcessingRang.IGNORE;
	}

	@Override
	public void setControlEventInProgress(boolean isControlEventInProgress) {		
	}
	
	@Override
	public int basicGet() throws IOException {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveBasic.java", 109, 1, " ", new Object[0]);
		}
		if (ccBasic != null) {
			return ccBasic.get();
		} else {
			// One-slot array that sendWithResponse fills with the reply, which is then checked
			// before its payload is read.
			ZWaveMessage[] resp = new ZWaveMessage[1];
			// Basic Get (class 0x20, command 2), expecting a Basic Report (command 3)
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(zwNetAccess.getDevice(),
					32, 2, 37, null);
			zwNetAccess.getController().sendWithResponse(msg, resp, 65000L);
			if (checkExpectedReport(CCBasic.COMMAND_CLASS_BASIC, 3, resp[0])) {
				byte[] params = resp[0].getParameters();
				// The first parameter byte is masked to the range 0 to 255, so a raw byte of -1
				// reads as 255.
				return params[0] & 0xFF;
			} else {
				throw new IOException("Unexpected response received");
			}
		}
	}

	/**
	 * A reply counts only if it is present, has the expected class and command, and comes from
	 * this node. A report from any other node is therefore rejected and basicGet throws.
	 */
	protected boolean checkExpectedReport(int expectedCmdClass, int expectedCmd, ZWaveMessage resp) {
		return (resp != null && resp.getCmdClass() == expectedCmdClass && resp.getCmdId() == expectedCmd &&
				resp.getSource().getNodeID() == zwNetAccess.getDevice().getNodeID());
	}

	@Override
	public void basicSet(int value) throws IOException {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveBasic.java", 149, 2, " ", new Object[0]);
		}
		if (ccBasic != null) {
			ccBasic.set(value);
		} else {
			// Basic Set (class 0x20, command 1)
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(zwNetAccess.getDevice(),
					32, 1, 37, new byte[] {
							(byte) value });
			// The payload byte built above keeps only the low 8 bits of value: 255 is sent as 0xFF
			// and 256 as 0x00. post returns without awaiting any reply.
			zwNetAccess.getController().post(msg);
		}
	}

	@Override
	protected void doGetAfterSet(int command, int cmdClass) throws Exception {
	}

	@Override
	public void poll() throws Exception {
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return Basic.class;
	}

	@Override
	public void processWakeUp() {
	}

	@Override
	public void processNIF() {
	}

}
