/*
 * Passes an incoming Message to the wrapped TransmitCallback, first trying to read it as a
 * ZigBeeConfirmation and only then as a ZigBeeMessage.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class TransmitCallbackWithConfirmationWrapper extends
		TransmitCallbackWrapper {

	public TransmitCallbackWithConfirmationWrapper(
			TransmitCallback transmitCallback,
			TransmitServiceHelper transmitServiceHelper, Log log) {
		super(transmitCallback, transmitServiceHelper, log);
	}

	@Override
	public boolean receivedMessage(Message message) {
		ZigBeeConfirmation confirmation = null;
		try {
			confirmation = transmitServiceHelper.getZigBeeConfirmation(message);
		} catch (Exception e) {
			log.error(
					"Error while parsing Message to ZigBeeConfirmation : "
							+ ByteUtils.bytesToHexString(message.getData()), e);
			// If the confirmation parse throws, handling stops here with true, and the data is
			// never read as a message.
			return true;
		}

		if (confirmation != null) {
			try {
				transmitCallback.received(confirmation);
			} catch (Throwable t) {
				log.error(
						"Error while calling TransmitCallback : "
								+ transmitCallback, t);
			}
			// Only a delivered confirmation returns false, even when the callback itself threw.
			return false;
		}

		// A null confirmation sends the data down the ordinary message path, which delivers it
		// when parsing succeeds and returns true whatever happens.
		ZigBeeMessage response = null;
		try {
			response = transmitServiceHelper.getZigBeeMessage(message);
		} catch (Exception e) {
			log.error(
					"Error while parsing Message to ZigBeeMessage : "
							+ ByteUtils.bytesToHexString(message.getData()), e);
		}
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
