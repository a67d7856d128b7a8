/*
 * Exposes a device's Basic command class as BasicV2 read and set operations. The two-argument
 * system init looks up a Basic command class object; the one-argument init only logs. basicGet and
 * basicSet use that object when one was found. Otherwise they fall back to raw singlecast messages
 * sent through the controller. On the raw path, checkExpectedReport checks a reply before it is
 * parsed, and parseDuration turns the duration byte into a Time. Every wake-up, NIF, polling and
 * initial-read hook is empty, and the wake-up processing rank is IGNORE.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBasicV2;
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
import com.zalnoren.mbs.services.zwave.da.items.BasicV2;
import com.zalnoren.mbs.services.zwave.da.items.data.BasicV2Value;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

import org.osgi.framework.BundleContext;

@LogSource
@ZWaveBasicHandler
@ZWaveCommandClassId(CCBasicV2.COMMAND_CLASS_BASIC)
@ZWaveCommandClassVersion({ 2, -2147483648 })
@ZWaveImplementedCommandClassVersion(2)
public class ZWaveBasicV2 extends ZWaveMetaDeviceClass implements BasicV2, ZWaveSystemDeviceClassSpi {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveBasicV2.class);
	// Null when getCommandClass returned nothing during init; then basicGet and basicSet build raw
	// messages instead of calling this object.
	private CCBasicV2 ccBasic;

	// A failure of the superclass init with insufficient information is only logged, so the lookup
	// of the Basic command class still runs afterwards.
	@Override
	public void init(ZWaveSystemNetworkAccess zWaveNetworkAccess, BundleContext bc) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		try {
			super.init(zWaveNetworkAccess);
		} catch (ZWaveInsufficientInformationException e) {
			if (logger.enabled) {
				logger.trace_debug("Initializing - ZWaveBasic - failed to initialized super ZWaveMetaDeviceClass class.");
			}
		}

		if (logger.enabled) {
			logger.trace_debug("Initializing - ZWaveBasic");
		} 

		ccBasic = (CCBasicV2) getCommandClass(CCBasicV2.COMMAND_CLASS_BASIC);
	}

	// The plain network-access init only logs and does nothing else, so all real setup happens in
	// the system init above.
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException {
		if (logger.enabled) {
			logger.trace_debug("Invoke of normal init ignored");
		}
	}

	@Override
	public void systemProcessWakeUp() {
	}

	@Override
	public void systemProcessNIF() {
	}

	@Override
	public void setStillProcessingWakeUp(boolean isProcessing) {
	}

	@Override
	public WakeUpNIFProcessingRang getWakeUpProcessingRang() {
		return ZWaveSystemDeviceClassSpi.WakeUpNIFProcessingRang.IGNORE;
	}

	@Override
	public void setControlEventInProgress(boolean isControllerEventInProgress) {
	}
	
	@Override
	public BasicV2Value basicGet() throws IOException {
		if (logger.enabled) {
			logger.trace_debug(" ");
		}
		// Both branches return the same kind of value: current level, target level and a duration
		// parsed by parseDuration, which may be null.
		if (ccBasic != null) {
			CCBasicV2.BasicReportV2 report = ccBasic.get();
			return new BasicV2Value(report.getCurrent(), report.getTarget(), parseDuration(report.getDuration()));
		} else {
			// command class 32 (Basic), command 2 (get), transmit options 37
			ZWaveMessage[] resp = new ZWaveMessage[1];
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(zwNetAccess.getDevice(), 32, 2, 
					37, null);
			// Blocks for up to 65000 ms waiting for the reply, which is written into resp[0]; if
			// nothing arrives, resp[0] stays null and the check below fails.
			zwNetAccess.getController().sendWithResponse(msg, resp, 65000L);
			// A missing or mismatched reply leads to the IOException below instead of an attempt
			// to parse it.
			if (checkExpectedReport(CCBasicV2.COMMAND_CLASS_BASIC, 3, resp[0])) {
				CCBasicV2.BasicReportV2 report = CCBasicV2.BasicReportV2.parseReport(resp[0].getParameters());
				return new BasicV2Value(report.getCurrent(), report.getTarget(), parseDuration(report.getDuration()));
			} else {
				throw new IOException("Unexpected response received");
			}
		}
	}
	
	/**
	 * This method is parsing the {@code duration}.
	 * @param duration
	 * 			value of the duration
	 * @return {@link Time} object
	 */
	private Time parseDuration(int duration) {
		// Values 0 to 127 are taken as seconds, for example 45 gives 45 s, and values 128 to 253
		// as minutes counted from 128, so 128 gives 1 minute and 253 gives 126 minutes.
		if (duration >= 0 && duration <= 127) {
			return new Time(duration, SI.SECOND);
		} else if (duration >= 128 && duration <= 253) {
			return new Time(duration - 127, SI.TIME_MINUTE);
		} else {
			// Any other value, such as 254, 255 or a negative number, yields null, so callers of
			// BasicV2Value must accept a missing duration.
			return null;
		}
	}

	// A reply counts only if it has the given command class and command id and its source node id
	// matches this device's node, so a report from another node is rejected.
	protected boolean checkExpectedReport(int expectedCMD, int expectedCmdId, ZWaveMessage resp) {
		return resp != null && resp.getCmdClass() == expectedCMD && resp.getCmdId() == expectedCmdId && resp.getSource().getNodeID() == zwNetAccess.getDevice().getNodeID();
	}

	@Override
	public void basicSet(int value) throws IOException {
		if (logger.enabled) {
			logger.trace_debug(" ");
		}
		// The command-class path delegates fully to set; the raw path posts the message without
		// waiting for any reply.
		if (ccBasic != null) {
			ccBasic.set(value);
		} else {
			// command class 32 (Basic), command 1 (set), transmit options 37
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(zwNetAccess.getDevice(), 32, 1, 
					37, 
						new byte[] { (byte) value });
			// The value was cast to one byte above, so only its low 8 bits are sent; for example
			// 256 goes out as 0 and 300 as 44.
			zwNetAccess.getController().post(msg);
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return BasicV2.class;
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
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}
}
