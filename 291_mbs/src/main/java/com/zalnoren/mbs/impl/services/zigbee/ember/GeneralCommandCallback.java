package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.AbstractMessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;

/**
 * Helper class for handling responses from general commands.
 */
class GeneralCommandCallback extends AbstractMessageCallback{

	//reference to the request packet
	private final EZSPMessage  ezspMessage;
	
	// reference to the response packet
	private EZSPMessage response;

	// indicates whether this command needs confirmation callback
	private final boolean needsConfirmation;
	
	// expected frameID
	private final int expectedFrameID;

	/**
	 * Construct an GeneralCommandCallback for the specified message.
	 * 
	 * @param InMessage The message to be sent.
	 */
	public GeneralCommandCallback(EZSPMessage InMessage, int expectedFrameID, boolean needsConfirmation) {
		this.ezspMessage = InMessage;
		this.expectedFrameID = expectedFrameID;
		this.needsConfirmation = needsConfirmation;
	}

	public Message getResponse() {
		return response;
	}

	/**
	 * Keep in step with the first two matching rules in receivedMessage.
	 */
	public boolean accepts(Message message) {
		EZSPMessage messageRsp = (EZSPMessage)message;
		
		//message do not need confiramation and response equals request
		if ((!needsConfirmation) && (messageRsp.getSequenceNumber() == ezspMessage.getSequenceNumber()) 	
											&& (messageRsp.getFrameIdentifier() == expectedFrameID)) {
			return true;
		}
		
		//message need confirmation and confirmation equal the request
		if ((needsConfirmation) && ((messageRsp.getFrameControlNumber() & 0x80) == 0x80) 
									&& (messageRsp.getFrameIdentifier() == ezspMessage.getFrameIdentifier())) {
			return true;
		}
		
		//message need confirmation and response equals expected response
		if ((needsConfirmation) && ((messageRsp.getFrameControlNumber() & 0x90) == 0x90) 
											&& (messageRsp.getFrameIdentifier() == expectedFrameID)) {
			return true;
		}
		
		return false;
	}

	public boolean receivedMessage(Message message) {
		EZSPMessage messageRsp = (EZSPMessage)message;
		//message do not need confirmation and response equals request
		synchronized (this) {
			if ((!needsConfirmation) && (messageRsp.getSequenceNumber() == ezspMessage.getSequenceNumber()) 	
					&& (messageRsp.getFrameIdentifier() == expectedFrameID)) {
				response = messageRsp;
				notifyAll();
				return true;
			}
			
			//message need confirmation and confirmation equal the request
			if ((needsConfirmation) && ((messageRsp.getFrameControlNumber() & 0x80) == 0x80) 
							&& (messageRsp.getFrameIdentifier() == ezspMessage.getFrameIdentifier())) {
				response = messageRsp;
				notifyAll();
				return true;
			}
			
			//message without confirmation, or response with the expected frame control flags
			if ((!needsConfirmation) || ((messageRsp.getFrameControlNumber() & 0x90) == 0x90)) {
				response = messageRsp;
				notifyAll();
				return true;
			}
			
			return false;
		}
	}
}
