package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBinarySensor;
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
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * The {@link ZWaveDetector} implements the {@link Detector} interface on top of the Z-Wave
 * {@link #ccBinarySensor Binary Sensor} command class (48). It listens for messages of the Binary Sensor
 * and Basic (32) command classes and fires a "detected" property change when a report (command 3) is received.
 */
@ZWaveCommandClassId(CCBinarySensor.COMMAND_CLASS_BINARY_SENSOR)
@ZWaveRequiredCommandClasses({ CCBinarySensor.COMMAND_CLASS_BINARY_SENSOR })
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(2)
@LogSource
 public class ZWaveDetector extends ZWaveMetaDeviceClass implements Detector, MessageListener {

	/** The logger */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDetector.class);
	/**
	 * The CC Binary Sensor of the current node.
	 */
	private CCBinarySensor ccBinarySensor;

	/**
	 * State from the initial read, returned by the first call to {@link #isDetected()}.
	 */
	private boolean firstStatus = false;
	/**
	 * Exception from the initial (or fake initial) read, thrown by the first call to {@link #isDetected()}.
	 */
	private IOException firstException = null;
	
	/** Flag for the first state polling */
	private boolean isFirstStatusCall = false;
	/** {@link Object} used for the first state polling */
	private final Object sync = new Object();
	

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		// The base class sets up zwNetAccess, which the listener registration below relies on, so
		// this call must come first.
		super.init(zWaveNetworkAccess);
		
		if (logger.enabled) logger.trace_debug_new("ZWaveDetector.java", 56, 6, "Initializing - ZWaveDetector", new Object[0]);
		
		ccBinarySensor =(CCBinarySensor)getCommandClass(CCBinarySensor.COMMAND_CLASS_BINARY_SENSOR);	
		HashMap<Integer,int[]> ccToCommands = new HashMap<Integer,int[]>();
		// Basic and Binary Sensor command classes, all commands
		ccToCommands.put(32, null);
		ccToCommands.put(CCBinarySensor.COMMAND_CLASS_BINARY_SENSOR, null);
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), ccToCommands);
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.items.Detector#isDetected()
	 */
	public boolean isDetected() throws IOException {	
		// Unsynchronized pre-check so later calls skip the lock; the flag is checked again under
		// the lock so only one caller consumes the cached initial result.
		if (isFirstStatusCall) {
			synchronized (sync) {
				if (isFirstStatusCall) {
					try {
						if (firstException != null)
							throw firstException;
						return firstStatus;
					} finally {
						isFirstStatusCall = false;
						firstException = null;
					}
				}
			}
		}
		// After the first call, every read goes to the device through the Binary Sensor command
		// class.
		return ccBinarySensor.get();
	}

	public Class<?> getDeviceClassInterface() {
		return Detector.class;
	}

	public void processWakeUp() {
		if (logger.enabled) logger.trace_debug_new("ZWaveDetector.java", 107, 11, " ", new Object[0]);
		
		// Only non-Plus devices are polled on wake-up, and only when full polling is enabled.
		if(!zwNetAccess.getDevice().isPlus()
				&& !zwNetAccess.isFullPollDisabled()) {
			try {
				// On the first wake-up after a fake initial read, this rethrows the cached
				// exception, so no property change is sent for that wake-up.
				boolean s = isDetected();
				zwNetAccess.deviceClassObjectPropertyChanged("detected", s ? Boolean.TRUE : Boolean.FALSE);
			} catch (IOException e) {
				if (logger.enabled) logger.trace_debug_new("ZWaveDetector.java", 117, 11, e, "Error while getting the state of the BinarySensor!", new Object[0]);
			}
		} else {
			if (logger.enabled) logger.trace_debug_new("ZWaveDetector.java", 120, 11, "skipped wake up processing for Z-Wave plus device", new Object[0]);
		}
	}
	
	public void processNIF() {
	}

	public void doInitialRead() {
		try {
			// Filled before the flag is raised, so isDetected never returns the initial value
			// before the read has ended.
			firstStatus = ccBinarySensor.get();
		} catch (IOException ioe) {
			firstException = ioe;
		} finally {
			// Raised whether the read succeeded or failed, so the first isDetected call returns
			// either the value or the stored exception.
			isFirstStatusCall = true;
		}
	}

	public void doFakeInitialRead() {
		// For a device that is asleep the first query fails with this exception instead of
		// blocking on the network.
		firstException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstStatusCall = true;
	}
	
	public void poll() throws Exception {
		if (logger.enabled) logger.trace_debug_new("ZWaveDetector.java", 151, 9, "DeviceClass: %s", new Object[]{getDeviceClassInterface()});
		// Unlike processWakeUp, this ignores isFullPollDisabled; only the Plus check applies.
		if(!zwNetAccess.getDevice().isPlus()) {
			boolean state = isDetected();
			zwNetAccess.deviceClassObjectPropertyChanged("detected", state ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass#doGetAfterSet(int, int)
	 */
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// nothing to do
	}

	@Override
	public void dispose(){
		super.dispose();
		ccBinarySensor = null;
	}

	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {	
			// process Binary Sensor Report message
			if (msg.getCmdClass() == CCBinarySensor.COMMAND_CLASS_BINARY_SENSOR 
					&& msg.getCmdId() == 3) {
				if (msg.getParameters() != null){
					// Any non-zero first parameter counts as detected, for example 0xFF gives true
					// and 0 gives false. An empty parameter array would throw here.
					boolean state = msg.getParameters()[0] != 0;
					zwNetAccess.deviceClassObjectPropertyChanged("detected", state ? Boolean.TRUE : Boolean.FALSE);
				}
			// process Basic Report message
			} else if (msg.getCmdClass() == 32 
					&& msg.getCmdId() == 3){
				if (msg.getParameters() != null){
					// Basic Report is read the same way as the Binary Sensor Report: a non-zero
					// first byte means detected.
					boolean state = msg.getParameters()[0] != 0;
					zwNetAccess.deviceClassObjectPropertyChanged("detected", state ? Boolean.TRUE : Boolean.FALSE);
				}
			} else {
				// The listener is registered for every command of both classes, so commands other
				// than Report end up here and are only logged.
				if (logger.enabled) logger.trace_debug_new("ZWaveDetector.java", 196, 8, "Unexpected message with CC: "
						+ "%d, command id: %d, received by listener: %s", new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
			}
		}
	}
}
