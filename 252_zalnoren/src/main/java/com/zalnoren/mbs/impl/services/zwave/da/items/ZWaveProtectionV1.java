/*
 * Exposes a device's protection command class through the Protection interface, mapping raw local
 * protection values to State with ZWaveConversionUtil and sending state.value() on writes. init
 * looks up the command class and registers this instance as a listener for command id 3, whose
 * one-byte reports messagesReceived publishes as the "state" property. A real or fake initial read
 * stores one State or IOException, which the next getState returns or throws once before it
 * queries the device again. setState writes and then reads back through getAfterSet, and poll
 * publishes the result of getState.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCProtection;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.Protection;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveConversionUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCProtection.COMMAND_CLASS_PROTECTION)
@ZWaveRequiredCommandClasses({CCProtection.COMMAND_CLASS_PROTECTION})
@ZWaveCommandClassVersion(1)
@LogSource
public class ZWaveProtectionV1 extends ZWaveMetaDeviceClass 
								implements Protection, MessageListener {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProtectionV1.class);	
	
	private CCProtection ccProtection;
	
	// Lock for handing the stored initial-read result to a single getState caller.
	private final Object sync = new Object();
	
	/**
	 * Protection state read by the initial read, returned by the
	 * first getState call.
	 */
	private State firstState = null;
	
	/**
	 * Stores the possible {@link IOException} from the initial read,
	 * thrown by the first getState call.
	 */
	private IOException firstException = null;
	
	// True from an initial read until the next getState consumes firstState or firstException.
	private boolean isFirstStateCall = false;
	
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		// The parent init runs first, before the command class lookup and listener registration.
		super.init(zWaveNetworkAccess);
		if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 52, 6, "Initializing - ZWaveProtectionV1");
		ccProtection = ((CCProtection)this.getCommandClass(CCProtection.COMMAND_CLASS_PROTECTION));
		
		// create the configuration
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(), 
				117,
				new int[]{  3
						});
	
		
		// Registers for command id 3 on the channels from getMessageListenerChannels;
		// messagesReceived handles these reports.
		zwNetAccess.setListener(this, msgListenerConfig);

	}


	@Override
	public void doInitialRead() {
		// A failed read is stored rather than thrown so the first getState reports it, and
		// isFirstStateCall is set in finally for both outcomes.
		try {			
			CCProtection.ProtectionReportV1 firstReport = ccProtection.getState();
			if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 70, 3, "Received first ProtectionReportV1 %s ", firstReport);
			
			firstState = ZWaveConversionUtil.protectionV1ValueToState(firstReport.localProtectionState);
			if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 72, 3, "protectionState: %s", firstState);
		} catch (IOException ioe) {
			firstException = ioe;
		} finally {
			isFirstStateCall = true;			
		}			
	}
	
	@Override
	public void doFakeInitialRead() {
		// For a sleeping device only an exception is stored, so the first getState throws without
		// contacting the device.
		firstException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstStateCall = true; 		
	}

	@Override
	public State getState() throws IOException {
		// Tested without the lock and again under it, so only one caller receives the stored
		// result; the finally clears it whether it is returned or thrown.
		if(isFirstStateCall) {
			synchronized(sync) {
				if(isFirstStateCall) {
					try {
						if(firstException != null) {
							throw firstException;
						} else {
							return firstState;
						}
					} finally {
						isFirstStateCall = false;
						firstState = null;
						firstException = null;		
					}
				}				
			}			
		}						
		
		// Once the stored result is used up, every call queries the device.
		int state = ccProtection.getState().localProtectionState;
		if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 109, 5, "state: %d", state);
		return ZWaveConversionUtil.protectionV1ValueToState(state);
	}

	@Override
	public void setState(State state) throws IOException {
		// Null is rejected up front because state.value() is what is sent.
		if (state == null) {
			throw new IllegalArgumentException("State argument must not be null.");
		}
		
		if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 119, 11, "setting state: %d", state.value());
		
		ccProtection.setState(state.value());
		
		// Reads back through doGetAfterSet so the state the device now reports is published.
		getAfterSet();
	}

	// Runs after setState through getAfterSet; cmd and version are not used.
	protected void doGetAfterSet(int cmd, int version) throws IOException {
		CCProtection.ProtectionReportV1 report = ccProtection.getState();
		
		zwNetAccess.deviceClassObjectPropertyChanged(
				"state", 
				ZWaveConversionUtil.protectionV1ValueToState(report.localProtectionState)
				);
	}
	
	@Override
	public void poll() throws Exception {
		if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 136, 8, "DeviceClass: %s", this.getDeviceClassInterface());
		// fetch the value and report it
		final State state = getState();
		zwNetAccess.deviceClassObjectPropertyChanged(
				"state", 
				state
				);
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return Protection.class;
	}

	// Wake-ups and node information frames trigger nothing for protection.
	@Override
	public void processWakeUp() {
		// do nothing

	}

	@Override
	public void processNIF() {
		// do nothing
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			// Messages of other classes or command ids are skipped without logging.
			if (msg.getCmdClass() == CCProtection.COMMAND_CLASS_PROTECTION && msg.getCmdId() == 3) {
				// A V1 report must carry exactly one byte, masked with 0xff so it reads as 0 to
				// 255; other lengths are only logged.
				if (msg.getParameters() != null && msg.getParameters().length == 1) {
					int localProtState = (msg.getParameters()[0] & 0xff);
					if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 166, 7, "reported state: %d", localProtState);
					
					zwNetAccess.deviceClassObjectPropertyChanged(
							"state", 
							ZWaveConversionUtil.protectionV1ValueToState(localProtState));					
				} else {
					if (logger.enabled)logger.trace_debug_new("ZWaveProtectionV1.java", 170, 7, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
													msg.getCmdClass(), msg.getCmdId(), this);
				}
			}
			
		}		
	}

}
