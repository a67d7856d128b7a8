/*
 * Reports a push button that sends Basic command class messages as a Detector whose "detected"
 * property follows the value of each Basic command 0x01. init subscribes this object to command
 * class 0x20 through the inherited network access. messagesReceived converts each matching message
 * into a property-change report. Nothing here reads the device: isDetected throws and the polling,
 * wake-up and initial-read hooks are empty, so the state is known only from received events.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten;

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
import java.util.Iterator;
import java.util.Set;

@ZWaveManufacturerId(0x7a)
@ZWaveProductTypeId(0x2)
@ZWaveProductId(0x1)
@LogSource
public class MertenPushButtonDCO extends ZWaveMetaDeviceClass implements
		Detector, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			MertenPushButtonDCO.class);

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		
		if (logger.enabled) {
			logger//
			.trace_debug_new("MertenPushButtonDCO.java", 45, 5, "Initializing - MertenPushButtonDCO", new Object[0]);
		}
		
		// listen to the Basic command class
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(), //
				0x20, new int[0]); //
		zwNetAccess.setListener(this, msgListenerConfig);
	}
	
	/**
	 * Always throws; the button's state is available only through the "detected" property changes
	 * from messagesReceived.
	 */
	public boolean isDetected() throws IOException {
		throw new IOException("The device is event based!");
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
	
	public void messagesReceived(Set<ZWaveMessage> msgs, Object context) {
		Iterator<ZWaveMessage> it = msgs.iterator();
		while (it.hasNext()) {
			ZWaveMessage msg = it.next();

			int cmdClass = msg.getCmdClass();
			// Other commands of class 0x20 are dropped without logging; only messages of other
			// classes are logged.
			if (cmdClass == 0x20) {
				int cmd = msg.getCmdId();
				if (cmd == 0x01) {
					// Masking with 0xff turns the signed byte into 0..255, so 0xFF gives 255 and
					// reports TRUE while 0 reports FALSE. A handled message must carry at least
					// one parameter byte.
					int value = msg.getParameters()[0] & 0xff;
					zwNetAccess.deviceClassObjectPropertyChanged("detected", value != 0x00 
							? Boolean.TRUE 
							: Boolean.FALSE);
				}				
			} else {
				// The guard avoids building the argument array when the logger is disabled.
				if (logger.enabled) {
logger.trace_debug_new(
"MertenPushButtonDCO.java", 115, 7,
"Unexpected message with CC: %d, command id: %d, received by listener: %s", 
new Object[] {
Integer.valueOf(msg.getCmdClass()),
Integer.valueOf(msg.getCmdId()),
this

});
		}				
			}
		}		
	}
}
