/*
 * Adapts a TransmitCallback to MessageCallback by turning each raw Message into a ZigBeeMessage
 * through the TransmitServiceHelper and handing it on; subclasses change how the data is read and
 * what is returned.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class TransmitCallbackWrapper implements MessageCallback {

	protected TransmitCallback transmitCallback;
	protected TransmitServiceHelper transmitServiceHelper;
	protected Log log;

	public TransmitCallbackWrapper(TransmitCallback callback,
			TransmitServiceHelper transmitServiceHelper, Log log) {
		this.transmitCallback = callback;
		this.transmitServiceHelper = transmitServiceHelper;
		this.log = log;
	}

	@Override
	public boolean receivedMessage(Message message) {
		ZigBeeMessage response = null;
		try {
			response = transmitServiceHelper.getZigBeeMessage(message);
		} catch (Exception e) {
			log.error(
					"Error while parsing to Message to ZigBeeMessage : "
							+ ByteUtils.bytesToHexString(message.getData()), e);
		}
		// A parse failure or null result skips the callback, errors thrown by the callback are
		// logged rather than propagated, and true is returned in every case.
		if (response != null) {
			try {
				transmitCallback.received(response);
			} catch (Throwable t) {
				log.error(
						"Error while calling TransmitCallback : "
								+ transmitCallback, t);
			}
		}
		return true;
	}
}
