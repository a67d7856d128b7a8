/*
 * Adapts a device's power-level command class to the PowerLevel interface. init looks up the
 * command class and registers this instance as a message listener. getValue and setValue read and
 * write the level with its timeout, and startTest and getLatestTestResult run a node test.
 * Timeouts are seconds on the device and milliseconds in PowerLevelValue, converted by multiplying
 * or dividing by 1000. doInitialRead or doFakeInitialRead store one result, a value or an
 * IOException, which the next getValue hands out once before going back to querying the device.
 * The "value" property is published after each set and for each report that messagesReceived
 * receives.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCPowerLevel;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.PowerLevel;
import com.zalnoren.mbs.services.zwave.da.items.data.PowerLevelTestResult;
import com.zalnoren.mbs.services.zwave.da.items.data.PowerLevelValue;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveConversionUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCPowerLevel.COMMAND_CLASS_POWERLEVEL)
@ZWaveRequiredCommandClasses(CCPowerLevel.COMMAND_CLASS_POWERLEVEL)
@ZWaveCommandClassVersion(-2147483648)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWavePowerLevel extends ZWaveMetaDeviceClass
							 implements PowerLevel, MessageListener {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWavePowerLevel.class);				
	
	/**
	 * Lock for handing the stored initial-read result to a single getValue caller.
	 */
	private final Object sync = new Object();
	
	private CCPowerLevel ccPwLevel;
	
	/**
	 * IOException caught by doInitialRead or created by doFakeInitialRead; the next getValue
	 * throws it once.
	 */
	private IOException firstGetException = null;
	
	/**
	 * Level and timeout from doInitialRead; null when that read failed or once getValue has
	 * consumed it.
	 */
	private PowerLevelValue firstValue = null;
	
	/**
	 * Set by both initial-read methods and cleared by getValue; while it is true, getValue answers
	 * from the stored fields instead of the device.
	 */
	private boolean isFirstGetValue = false;

	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		// Runs first so the base class is initialised before the command class is looked up and
		// the listener is registered.
		super.init(zWaveNetworkAccess);
		if (logger.enabled)logger.trace_debug_new("ZWavePowerLevel.java", 56, 7, "Initializing - ZWavePowerLevel");
		// Kept for every later read, write and test call; the cast expects getCommandClass to
		// return a CCPowerLevel for this id.
		ccPwLevel = ((CCPowerLevel)getCommandClass(CCPowerLevel.COMMAND_CLASS_POWERLEVEL));
		// create the configuration
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(), 
				115,
				new int[]{  3,
						});
	
		
		// Registers for command id 3 on the channels from getMessageListenerChannels;
		// messagesReceived parses these messages as power level reports.
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	public PowerLevelValue getValue() throws IOException {
		// The flag is tested once without the lock so the usual case skips locking, and again
		// inside it so two concurrent first callers cannot both take the stored result.
		if(isFirstGetValue) {
			synchronized(sync) {
				if(isFirstGetValue) {
					// The finally clears the flag and both fields whether the stored value is
					// returned or the stored exception thrown, so the initial result is served at
					// most once.
					try {
						if(firstGetException != null) {
							throw firstGetException;
						} else {
							return firstValue;
						}
					} finally {
						isFirstGetValue = false;
						firstValue = null;
						firstGetException = null;
					}
				}				
			}			
		}
		
		// Ordinary path, a fresh round trip to the device; for example, a report with timeout 30
		// gives a PowerLevelValue with 30000 ms.
		CCPowerLevel.PowerLevelReport ccReport = ccPwLevel.getPowerLevel();
		
		// map the CC report to PowerLevel Level enum instance
		Level level = ZWaveConversionUtil.valueToPowerLevel(ccReport.powerLevel);
		
		// An unknown raw level is only logged, and the returned PowerLevelValue then carries a
		// null level.
		if (level == null) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWavePowerLevel.java", 94, 6,
						"The device returned an unexpected power level %d ",
						ccReport.powerLevel);
			}
		}

		// return the level with timeout in milliseconds
		return (new PowerLevelValue(level, ccReport.timeout * 1000));
	}

	public void setValue(PowerLevelValue powerLevel) throws IOException {
		// Both the value and its level are required because the level's value() is what is sent to
		// the device.
		if(powerLevel == null || powerLevel.getPowerLevel() == null) {
			throw new IllegalArgumentException(
					"PowerLevel argument or Level field of the argument is null!");
		}
		// convert milliseconds from the PowerLevel 
		int timeout = (int)powerLevel.getTimeout() / 1000;
		// The timeout is first turned into whole seconds by integer division, so 2500 ms becomes 2
		// s. getAfterSet then reads the level back and publishes it through doGetAfterSet.
		ccPwLevel.setPowerLevel(powerLevel.getPowerLevel().value(), timeout);
		
		// get values also after setValue
		getAfterSet();
		
	}

	public void startTest(int testNodeId, Level powerLevel, int testFrameCount)
			throws IOException {
		// Only sends the test command; its outcome is read later with getLatestTestResult.
		if(powerLevel == null) {
			throw new IllegalArgumentException("Level argument must not be null");
		}
		ccPwLevel.setTestNodePowerLevel(testNodeId, powerLevel.value(), testFrameCount);
		
	}

	/**
	 * Queries the device for the test report and copies node id, status and acknowledged frame
	 * count into the result.
	 */
	public PowerLevelTestResult getLatestTestResult() throws IOException {
		CCPowerLevel.TestNodePowerLevelReport ccReport = ccPwLevel.getTestNodePowerLevel();
		PowerLevelTestResult result = new PowerLevelTestResult(ccReport.testNodeId, 
				ccReport.resultStatus, ccReport.ackFramesCount);
		return result;
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return PowerLevel.class;
	}

	/**
	 * Wake-ups and node information frames need no action for this class.
	 */
	@Override
	public void processWakeUp() {

	}

	@Override
	public void processNIF() {

	}

	/**
	 * Primes getValue with one device read. The result or IOException is stored, and
	 * isFirstGetValue is set in finally so that either outcome is handed out.
	 */
	@Override
	public void doInitialRead() {
		try {
			CCPowerLevel.PowerLevelReport report = ccPwLevel.getPowerLevel();
			
			// map the CC report to PowerLevel Level enum instance
			Level l = ZWaveConversionUtil.valueToPowerLevel(report.powerLevel);
			
			if (l == null) {
				logger.trace_warning_new("ZWavePowerLevel.java", 159, 3,
						"The device %s reported an unknown power level %d ",
						zwNetAccess.getDevice(), report.powerLevel);			
			}
			// Stored even when the level is unknown, with the timeout converted to milliseconds.
			firstValue = new PowerLevelValue(l, report.timeout * 1000);
		} catch (IOException ioe) {
			firstGetException = ioe;
		} finally {
			isFirstGetValue = true;
		}
	}

	@Override
	public void doFakeInitialRead() {
		// For a sleeping device no read is made, so the next getValue throws this exception
		// instead of contacting the device.
		firstGetException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstGetValue = true;

	}

	/**
	 * Nothing is polled; updates come from received reports and from reads after a set.
	 */
	@Override
	public void poll() throws Exception {

	}
	
	/**
	 * Called through getAfterSet after setValue; it reads the level again and publishes it as
	 * "value", and cmd and version are not used here.
	 */
	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		CCPowerLevel.PowerLevelReport ccReport = ccPwLevel.getPowerLevel();
	
		// map the CC report to PowerLevel Level enum instance
		Level level = ZWaveConversionUtil.valueToPowerLevel(ccReport.powerLevel);
		
		if (level == null) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWavePowerLevel.java", 190, 2,
						"The device returned an unexpected power level %d ",
						ccReport.powerLevel);
			}
		}

		// publish the level with timeout in milliseconds
		zwNetAccess.deviceClassObjectPropertyChanged("value", 
				new PowerLevelValue(level, ccReport.timeout * 1000));
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			// Only power level messages with command id 3 are handled; anything else is logged and
			// skipped.
			if (msg.getCmdClass() == CCPowerLevel.COMMAND_CLASS_POWERLEVEL && msg.getCmdId() == 3) {
				// At least two parameter bytes are needed. The first two are passed to the
				// PowerLevelReport constructor, each masked with 0xff so a byte 0xFF becomes 255
				// rather than -1.
				if (msg.getParameters() != null && msg.getParameters().length >= 2) {
					byte[] pars = msg.getParameters();
					CCPowerLevel.PowerLevelReport ccReport = new CCPowerLevel.PowerLevelReport(
							(pars[0] & 0xff), (pars[1] & 0xff));
					
					if (logger.enabled)logger.trace_debug_new("ZWavePowerLevel.java", 209, 8,
							"Received Power Level Report %s by listener %s", ccReport, this);
					
					// map the CC report to PowerLevel Level enum instance
					Level level = ZWaveConversionUtil.valueToPowerLevel(ccReport.powerLevel);
					
					// An unknown level is logged but still published, as a null level.
					if (level == null) {
						if (logger.enabled) {
							logger.trace_debug_new("ZWavePowerLevel.java", 213, 8,
									"The device returned an unexpected power level %d ",
									ccReport.powerLevel);
						}
					}

					// publish the level with timeout in milliseconds
					zwNetAccess.deviceClassObjectPropertyChanged("value", 
							new PowerLevelValue(level, ccReport.timeout * 1000));					
				} else {
					// Reports with fewer than two bytes are dropped after logging.
					if (logger.enabled)logger.trace_debug_new("ZWavePowerLevel.java", 219, 8, 
							"Empty parameters byte array received by listener: %s ", this);
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("ZWavePowerLevel.java", 222, 8,
							"Unexpected message with CC: %d, command id: %d, received by listener: %s",
							msg.getCmdClass(), msg.getCmdId(), this);
				}
				continue;
			}
		}		
	}


}
