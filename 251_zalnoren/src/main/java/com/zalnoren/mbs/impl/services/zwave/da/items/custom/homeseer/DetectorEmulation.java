/*
 * Maps incoming Basic and Sensor Binary command-class messages from one device onto the boolean
 * "detected" property of a Detector. init registers this object as the message listener for
 * command classes 0x20 and 0x30 through the inherited network access. messagesReceived then turns
 * each command 0x01 or 0x03 into a property-change report. Nothing here queries the device:
 * isDetected throws, and the polling, wake-up and initial-read hooks do nothing, so state reaches
 * callers only as property changes.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

@ZWaveManufacturerId(0x1e)
@ZWaveProductTypeId(0x2)
@ZWaveProductId(0x1)
@LogSource
public class DetectorEmulation extends ZWaveMetaDeviceClass implements
		Detector, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			DetectorEmulation.class);

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		
		if (logger.enabled) {
			logger//
			.trace_debug_new("DetectorEmulation.java", 47, 6, "Initializing - DetectorEmulation", new Object[0]);
		}
		
		//create message listener map (Basic and Sensor Binary command classes)
		HashMap<Integer, int[]> ccToCmds = new HashMap<Integer, int[]>();
		// Each class maps to null rather than to a command list, and messagesReceived still
		// filters by class and by command id itself.
		ccToCmds.put(0x20, null);
		ccToCmds.put(0x30, null);
		//init message listeners configuration
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(),//
				ccToCmds//
				);
		zwNetAccess.setListener(this, msgListenerConfig);
	}
	
	/**
	 * Always throws, so the detected state is available only through the "detected" property
	 * changes sent from messagesReceived.
	 */
	public boolean isDetected() throws IOException {
		throw new IOException("Unsupported operation!");
	}
	
	public Class<?> getDeviceClassInterface() {
		return Detector.class;
	}
	
	public void processWakeUp() {
		
	}
	
	public void processNIF() {
		
	}
	
	public void doInitialRead() {
		
	}
	
	public void doFakeInitialRead() {
		
	}
	
	public void poll() throws Exception {
		
	}
	
	protected void doGetAfterSet(int zwCmdClass, int version) throws Exception {
		
	}
	
	@Override
	public void dispose() {
		
		super.dispose();
	}
	
	/**
	 * Messages from other command classes are logged when the logger is enabled and then skipped.
	 * The rest are dispatched by command id alone, so 0x01 and 0x03 are handled the same way
	 * whichever of the two classes sent them, and any other command id is dropped silently.
	 */
	public void messagesReceived(Set<ZWaveMessage> msgs, Object context) {
		Iterator<ZWaveMessage> it = msgs.iterator();
		while (it.hasNext()) {
			ZWaveMessage msg = it.next();
			
			int cmdClass = msg.getCmdClass();
			if (cmdClass != 0x20 && cmdClass != 0x30) {
				if (logger.enabled) {
logger.trace_debug_new(
"DetectorEmulation.java", 151, 8,
"Unexpected message with CC: %d, command id: %d, received by listener: %s", 
new Object[] {
Integer.valueOf(msg.getCmdClass()),
Integer.valueOf(msg.getCmdId()),
this

});
		}				
				
				continue;
			}
			
			int cmd = msg.getCmdId();
			switch (cmd) {
			case 0x01:
				// Reads only the first parameter byte, so a handled message must carry at least
				// one. Any non-zero byte, for example 0xFF, reports TRUE, and 0x00 reports FALSE.
				boolean state = (msg.getParameters()[0] != 0x00);
				zwNetAccess.deviceClassObjectPropertyChanged("detected", !state 
						? Boolean.FALSE 
						: Boolean.TRUE);				
				break;
			case 0x03:
				state = (msg.getParameters()[0] != 0x00);
				zwNetAccess.deviceClassObjectPropertyChanged("detected", !state 
						? Boolean.FALSE 
						: Boolean.TRUE);
				break;
			}
		}		
	}
}
