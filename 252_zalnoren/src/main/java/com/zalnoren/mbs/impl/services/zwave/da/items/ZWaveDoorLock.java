/*
 * Adapts a remote node's Door Lock command class to the DoorLock interface. It reads and writes
 * the lock's state and configuration through ccDoorLock, converts the raw reports into
 * DoorLockState and DoorLockConfiguration objects, and publishes them to zwNetAccess as "state"
 * and "configuration" property changes. init must run first: it looks up the command class,
 * registers the listener and creates the timer utility. doInitialRead or doFakeInitialRead stores
 * one first result or exception per property; the next getState or getConfiguration call returns
 * it once, and every later call reads the device. The setters validate their input, send it, and
 * then pass a command id to getAfterSet.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCDoorLock;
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
import com.zalnoren.mbs.services.zwave.da.items.DoorLock;
import com.zalnoren.mbs.services.zwave.da.items.data.DoorLockConfiguration;
import com.zalnoren.mbs.services.zwave.da.items.data.DoorLockState;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveConversionUtil;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * The {@link ZWaveDoorLock} implements the logic for the communication with a Door Lock
 * (version 2) CC implemented by a Z-Wave remote node. Door Lock operation and configuration reports
 * are sent as "state" and "configuration" property change events. Basic messages and Notification
 * reports cause a delayed read of the state.<br>
 * <br>
 * Further it implements the interface {@link DoorLock}.
 */
@ZWaveCommandClassId(CCDoorLock.COMMAND_CLASS_DOOR_LOCK)
@ZWaveRequiredCommandClasses({ CCDoorLock.COMMAND_CLASS_DOOR_LOCK })
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveDoorLock extends ZWaveMetaDeviceClass implements DoorLock, MessageListener {

	/** A {@link ManagedLoggerV2} instance for this class, used for logging. */
	final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDoorLock.class);
	
	// Separate locks for state and configuration, so handing out the cached first state never
	// blocks the first configuration read, and the reverse.
	private Object stateSync = new Object();
	private Object configSync = new Object();
	
	// Set by doInitialRead when the state read fails, or by doFakeInitialRead; the next getState
	// throws it and then clears it.
	private IOException firstGetStateException = null;
	
	private IOException firstGetConfigException = null;
	
	// Raised by doInitialRead or doFakeInitialRead and cleared by the next getState, whether that
	// call returns or throws.
	private boolean isFirstGetStateCall = false;
	
	private boolean isFirstGetConfigCall = false;
	
	// Result of the initial state read; it is set to null again once getState has returned it.
	private DoorLockState firstState = null;
	
	private DoorLockConfiguration firstConfiguration = null;
	
	// Assigned in init; every device access in this class goes through it.
	CCDoorLock ccDoorLock;
	// Runs the delayed state reads that messagesReceived schedules for Basic and Notification
	// messages.
	private Threads threadsUtil;

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 72, 7, "Initializing - ZWaveDoorLock", new Object[0]);
		ccDoorLock =(CCDoorLock)getCommandClass(CCDoorLock.COMMAND_CLASS_DOOR_LOCK);
		HashMap<Integer,int[]> ccToCommands = new HashMap<Integer,int[]>();
		// Basic (all commands), Notification Report, Door Lock operation and configuration reports
		ccToCommands.put(32, null);
		// Only command 5 of the Notification class 113 is wanted. For Door Lock, commands 3 and 6
		// are the ones messagesReceived turns into state and configuration events.
		ccToCommands.put(113, new int[]{5});
		ccToCommands.put(CCDoorLock.COMMAND_CLASS_DOOR_LOCK, new int[] {3,
				6});
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), ccToCommands);
		zwNetAccess.setListener(this, msgListenerConfig);
		threadsUtil = new Threads();
	}

	public DoorLockState getState() throws IOException {
		// The unsynchronized check keeps the usual path lock-free. The check inside the lock makes
		// sure only one caller gets the cached value. The finally block clears the flag on both
		// return and throw, so the cached result or exception is delivered at most once.
		if (isFirstGetStateCall) {
			synchronized (stateSync) {
				if (isFirstGetStateCall) {
					try {
						if (firstGetStateException != null)
							throw firstGetStateException;
						return firstState;
					} finally {
						isFirstGetStateCall = false;
						firstGetStateException = null;
						firstState = null;
					}
				}
			}
		}
		
		// Once the cached first value is used up, each call makes a live device read.
		CCDoorLock.StateReport report = ccDoorLock.getState();
		return reportToState(report);
	}

	public void setMode(int mode) throws IOException {
		// An unknown mode throws IllegalArgumentException before anything is sent to the node.
		validateMode(mode);
		if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 125, 17, "Setting Door Lock mode to: %d", new Object[]{Integer.valueOf(mode)});
		ccDoorLock.setState(mode);
		// Command id 1 selects the state read-back in doGetAfterSet.
		getAfterSet(1, 1);		
	}

	public DoorLockConfiguration getConfiguration() throws IOException {
		if (isFirstGetConfigCall) {
			synchronized (configSync) {
				if (isFirstGetConfigCall) {
					try {
						if (firstGetConfigException != null)
							throw firstGetConfigException;
						return firstConfiguration;
					} finally {
						isFirstGetConfigCall = false;
						firstGetConfigException = null;
						firstConfiguration = null;
					}
				}
			}
		}
		CCDoorLock.ConfigurationReport report = ccDoorLock.getConfiguration();
		return reportToConfiguration(report);
	}

	public void setConfiguration(DoorLockConfiguration configuration) throws IOException {
		validateInput(configuration);
		// The mask keeps inside handles in the low nibble and outside handles in the high nibble;
		// for example, mask 0x21 gives inside 1 and outside 2.
		int handlesState = ZWaveConversionUtil.handlesToMask(configuration.getEnabledHandles());
		if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 165, 16, "handlesSet after conversion: %d", new Object[]{Integer.valueOf(handlesState)});

		int insideHandlesState = (handlesState &
				0xf);
		int outsideHandlesState = (handlesState &
				0xf0) >> 4;

		boolean isConstantOperation = configuration.getOperationType() == 1;
		// A timeout in milliseconds is split into whole minutes and seconds. For example, 125500
		// gives minutes 2 and seconds 5500/1000 = 5, so the leftover 500 ms is dropped. Constant
		// operation (type 1) sends 254 for both fields, which the report converters read back as a
		// timeout of -1.
		int minutes = isConstantOperation ? 254 : (int)(configuration.getTimeout() / 60000);
		int seconds = isConstantOperation ? 254 : (int)(configuration.getTimeout() % 60000) / 1000;

		ccDoorLock.setConfiguration(configuration.getOperationType(), outsideHandlesState, insideHandlesState,
				minutes, seconds);
		// Command id 4 selects the configuration read-back in doGetAfterSet.
		getAfterSet(4, 1);
	}

	// Reads back and publishes the state for command 1 or the configuration for command 4; any
	// other id does nothing.
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		if (cmd == 1) {
			propertyStateChanged(ccDoorLock.getState());
		} else if (cmd == 4) {
			propertyConfigurationChanged(ccDoorLock.getConfiguration());
		}
	}

	// State is read before configuration. An IOException from the state read propagates, so the
	// configuration is then not read.
	public void poll() throws Exception {
		if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 202, 9, "DeviceClass: %s", new Object[]{getDeviceClassInterface()});
		propertyStateChanged(ccDoorLock.getState());
		propertyConfigurationChanged(ccDoorLock.getConfiguration());
	}

	public Class<?> getDeviceClassInterface() {
		return DoorLock.class;
	}

	// Wake-up and NIF notifications trigger no work for this device class.
	public void processWakeUp() {
		
	}

	public void processNIF() {
	}

	// The two reads sit in separate try blocks, so a failed state read does not stop the
	// configuration read. Each flag is set in finally, so the next getter call uses either the
	// value or the exception.
	public void doInitialRead() {
		try {
			firstState = reportToState(ccDoorLock.getState());
		} catch (IOException ioe) {
			firstGetStateException = ioe;
		} finally {
			isFirstGetStateCall = true;
		}

		try {
			firstConfiguration = reportToConfiguration(ccDoorLock.getConfiguration());
		} catch (IOException ioe) {
			firstGetConfigException = ioe;
		} finally {
			isFirstGetConfigCall = true;
		}
	}

	// Both properties share one exception instance and nothing is read from the device. The first
	// getState and the first getConfiguration each throw it once.
	public void doFakeInitialRead() {
		firstGetStateException = firstGetConfigException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstGetConfigCall = true;
		isFirstGetStateCall = true;
	}

	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (final ZWaveMessage msg : messages) {
			// process Basic message and Notification Report message => read the state after a delay
			if (msg.getCmdClass() == 32 ||
					(msg.getCmdClass() == 113 && 
					msg.getCmdId() == 5)){
				// Basic messages of any command and Notification reports carry no usable lock
				// data, so the state is read live after a delay of 3000 passed to addTimer.
				// Failures on the timer task are only logged; inside the task, this refers to the
				// task itself.
				threadsUtil.addTimer(threadsUtil.new Task() {
					public void run() {
						try {
							propertyStateChanged(ccDoorLock.getState());
						} catch (IOException e) {
							if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 263, 8, "Error getting the state property value after processing message with  CC: "
									+ "%d, command id: %d, received by listener: %s", new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
						}
					}
				}, 3000);
				
			} else if (msg.getCmdClass() == CCDoorLock.COMMAND_CLASS_DOOR_LOCK){
				if (msg.getCmdId() == 3) {
					// Door Lock reports are parsed straight from the message parameters and
					// published without another device read. Door Lock commands other than 3 and 6
					// are dropped without logging.
					final CCDoorLock.StateReport report = new CCDoorLock.StateReport(msg.getParameters());
					if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 272, 8, "Message with CC: %d, command id: %d, "
							+ "received by listener: %s. Will send Door Lock state changed event!", new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
					propertyStateChanged(report);
				} else if (msg.getCmdId() == 6) {					
					final CCDoorLock.ConfigurationReport report = new CCDoorLock.ConfigurationReport(msg.getParameters());
					if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 276, 8, "Message with CC: %d, command id: %d, "
							+ "received by listener: %s. Will send Door Lock configuration changed event!", new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
					propertyConfigurationChanged(report);
				}
			} else {
				if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 280, 8, "Unexpected message with CC: "
						+ "%d, command id: %d, received by listener: %s", new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
			}
		}
	}
	
	/**
	 * Check if {@link CCDoorLock.ConfigurationReport} is <code>null</code> and if not
	 * send from it a "configuration" property changed event
	 * 
	 * @param configReport
	 *            - {@link CCDoorLock.ConfigurationReport} to be transformed and notify
	 *            callbacks of "configuration" property
	 */
	private void propertyConfigurationChanged(final CCDoorLock.ConfigurationReport configReport) {
		// A null report produces no event, only a trace message.
		if(configReport == null){
			if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 289, 12, "The CC Door Lock Configuration report is null! Will not send property changed event!", new Object[0]);
		} else {
			zwNetAccess.deviceClassObjectPropertyChanged("configuration", reportToConfiguration(configReport));
		}	
	}
	
	/**
	 * Check if {@link CCDoorLock.StateReport} is <code>null</code> and if not send from it
	 * a "state" property changed event
	 * 
	 * @param report
	 *            - the {@link CCDoorLock.StateReport} to notify callbacks of "state"
	 *            property
	 */
	final void propertyStateChanged(final CCDoorLock.StateReport report) {
		if(report == null){
			if (logger.enabled) logger.trace_debug_new("ZWaveDoorLock.java", 300, 13, "The CC Door Lock Report is null! Will not send property state changed event!", new Object[0]);
		} else {
			zwNetAccess.deviceClassObjectPropertyChanged("state", reportToState(report));
		}	
	}
	
	/**
	 * Transforms {@link CCDoorLock.StateReport} to {@link DoorLockState}
	 * 
	 * @param report
	 *            - the {@link CCDoorLock.StateReport} to be transformed
	 * @return {@link DoorLockState} from the given {@link CCDoorLock.StateReport}
	 */
	private DoorLockState reportToState(final CCDoorLock.StateReport report){
		// The value 254 in both fields marks constant operation and maps to -1. Otherwise the
		// timeout is given in milliseconds; for example, 2 minutes and 5 seconds give 125000.
		long timeout = (report.lockTimeoutMinutes == report.lockTimeoutSeconds &&
				report.lockTimeoutMinutes == 254) ?
				-1 : report.lockTimeoutMinutes * 60 * 1000 + report.lockTimeoutSeconds * 1000;
				return new DoorLockState(report.doorLockMode, report.doorCondition, ZWaveConversionUtil
						.maskToHandles(report.insideDoorHandlesMode, report.outsideDoorHandlesMode), timeout);
	}
	
	/**
	 * Transforms {@link CCDoorLock.ConfigurationReport} to {@link DoorLockConfiguration}
	 * 
	 * @param configReport
	 *            - {@link CCDoorLock.ConfigurationReport} to be transformed
	 * @return {@link DoorLockConfiguration} from the given
	 * {@link CCDoorLock.ConfigurationReport}
	 */
	private DoorLockConfiguration reportToConfiguration(final CCDoorLock.ConfigurationReport configReport){
		long timeout = (configReport.lockTimeoutMinutes == configReport.lockTimeoutSeconds &&
				configReport.lockTimeoutMinutes == 254) ?
				-1 : configReport.lockTimeoutMinutes * 60 * 1000 + configReport.lockTimeoutSeconds * 1000;
				return new DoorLockConfiguration(configReport.operationType, ZWaveConversionUtil.maskToHandles(
						configReport.insideDoorHandlesState, configReport.outsideDoorHandlesState), timeout);
	}
	
	// Only the mode values listed here are accepted; any other value throws
	// IllegalArgumentException.
	private final void validateMode(final int mode) {
		switch (mode) {
		case 0:
		case 1:
		case 16:
		case 17:
		case 32:
		case 33:
		case 255:
			break;

		default:
			throw new IllegalArgumentException("Invalid mode!");
		}
	}
	
	// Rejects null. Operation type must be 1 (constant) or 2 (timed). Timed operation needs a
	// timeout from 0 to 15239000 ms, which is 253 minutes and 59 seconds, the largest value that
	// stays below the 254 marker. Constant operation requires exactly -1.
	private void validateInput(final DoorLockConfiguration doorLockConfig) {
		if(doorLockConfig == null){
			throw new IllegalArgumentException("The configuration cannot be null!");
		}

		final int operationType = doorLockConfig.getOperationType();
		final long timeout = doorLockConfig.getTimeout();
		
		// validate operation type
		if(operationType != 2 &&
				operationType != 1){
			throw new IllegalArgumentException("Invalid operation type!");
		}
		
		// validate timeout
		if(operationType == 2){
			if(timeout < 0){
				throw new IllegalArgumentException("The timeout cannot be a negative number!");
			} else if(timeout > 15239000){
				throw new IllegalArgumentException("The timeout cannot exceed 253 minutes and 59 seconds!");
			}
		} else {
			if(timeout != -1){
				throw new IllegalArgumentException("The timeout for a constant operation must be set to -1!");
			}
		}	
	}
}
