package com.zalnoren.mbs.services.zwave;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The listener which should be provided with the post request of ZWaveController.
 * All method are called from the SM panel SerialReader-0 service thread.
 */
@ConsumerType
public interface ResponseListener {
	/**
	 * Called if the message was dropped.
	 *
	 * @param message Message being dropped
	 */
	void messageDropped(ZWaveMessage message);

	/**
	 * Called from application regarding the message transmission.
	 *
	 * @param message
	 *            The message that was delivered to the node.
	 * @param responses The response if notified by the stack - may be
	 *            <code>null</code>.
	 * @param error Indicate the delivering of the message:
	 *      if successful error is null; 
	 *      if error is NoAckIOException delivering of the message failed (only by security message);
	 *      if error is IOException the delivering of the message failed and attempts to resend were made;
	 *      if error is ZWaveRuntimeException not expected exception was thrown; 
	 */
	void messageDelivered(ZWaveMessage message, ZWaveMessage[] responses,
			Throwable error);
}
