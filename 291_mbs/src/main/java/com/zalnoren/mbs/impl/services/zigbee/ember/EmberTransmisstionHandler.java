/*
 * Translates between the generic ZigBee transmit layer and EZSP frames sent over a coordinator
 * connection. Outgoing ZigBeeMessages go through getMessage, which builds an inter-PAN, unicast,
 * multicast, broadcast or EZSP command. getMessageCallback then pairs that command with a callback
 * that picks out the incoming frames belonging to it. Incoming bytes are parsed by getEmberMessage
 * into typed responses chosen by frame identifier, then turned into ZigBeeConfirmation or
 * ZigBeeMessage objects for the caller's TransmitCallback. Fragmented unicast replies are
 * collected in ZigBeeTransmissionCallback, acknowledged one by one on separate threads and merged
 * into one message. Requests to ZDO cluster 54 also switch the trust-centre policy and arm a timer
 * that switches it back off.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.AbstractCoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmationImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackForMultipleResponsesWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWithConfirmationWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitCallbackWrapper;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;

/**
 * Acts as the timer listener for the permit-join countdown, so the same instance is registered and
 * removed in handleRejoinPolicy.
 */
public class EmberTransmisstionHandler extends TransmitServiceHelper implements TimerListener {
	
	/**
	 * Passed to each ZigBeeTransmissionCallback, where it enables matching of StatusResponse
	 * frames by sequence number.
	 */
	final boolean useSPI;
	/**
	 * Supplies the protocol version used for every parse and build, plus addresses, the PAN id,
	 * the trust-centre policy and the general command handler.
	 */
	final EmberCoordinatorConnection connection;
	
	public EmberTransmisstionHandler(EmberCoordinatorConnection connection, TransmitServiceAccess transmitService,
			Communicator communicator, BasicTracker tracker, boolean useSPI, Log log) {
		super(transmitService, communicator, tracker, log);
		this.useSPI = useSPI;
		this.connection = connection; 
	}

	protected Message getMessage(byte[] packet) {
		return getEmberMessage(packet);
	}
	
	/**
	 * Returns null when the packet fails validation or its frame identifier is not one of the
	 * listed cases, so callers must handle null.
	 */
	public EZSPMessage getEmberMessage(byte[] packet) {
		EZSPMessage result = null;
		if (EZSPMessage.IsValid(packet, connection.getProtocolVersion())) {
			int frameIdentifier = EZSPMessage.FrameIdentifier(packet, connection.getProtocolVersion());
			switch(frameIdentifier) {
			case 63:
				result = new DeliveryCallbackResponse(packet, connection.getProtocolVersion());
				break;
			case 69:
				result = new MessageCallbackResponse(packet, connection.getProtocolVersion());
				break;
			case 70:
				result = new InterpanCallbackResponse(packet, connection.getProtocolVersion());
				break;
			case 96:
				result = new EZSPMessage(packet, connection.getProtocolVersion());
				break;
			case 36:
				result = new EZSPTrustCenterJoinMessage(packet, connection.getProtocolVersion());
				break;
			// Four identifiers share StatusResponse, so their status and sequence number are read
			// the same way.
			case 52:
			case 54:
			case 56:
			case 152:
				result = new StatusResponse(packet, connection.getProtocolVersion());
				break;
			}
		}
		return result;
	}

	/**
	 * Called when the permit-join countdown set in handleRejoinPolicy expires; it closes the
	 * trust-centre policy again. An IOException is only logged, so the policy may stay open.
	 */
	public void timer(int event) {
		try {
			connection.configureTCPolicy(false);
		} catch (IOException e) {
			log.error("Error occures while reconfigure rejoin policy during permit join.", e);
		}
	}
	
	/**
	 * Returns null if reading the coordinator EUI64 or PAN id throws IOException.
	 */
	protected Message getInterPanMessage(ZigBeeMessageInterpan interPanMessage) {
		try {
			return new InterpanCommand(interPanMessage, connection.getCoordinatorEUI64Address(), connection.getPanId(), connection.getProtocolVersion());
		}
		catch(IOException e) {
			log.error("Error while create Inter-PAN message: " + interPanMessage, e);
		}
		return null;
	}
	
	/**
	 * Reads the permit duration from the second frame data byte. For example 0x3C gives 60, which
	 * opens the policy and arms a 60000 ms timer; 0xFF opens it with no timer; 0 closes it. Any
	 * exception is logged and the request is still sent.
	 */
	protected void handleRejoinPolicy(ZigBeeMessage zigBeeRequest) {
		
		int permitJoinSeconds = (zigBeeRequest.getFrame().getFrameData()[1] & 0xFF);
		//0x00 - closed network
		//0xFF - open permit access
		//Any number in (>0.<255) - timeout
		try {
			boolean permitJoin = permitJoinSeconds > 0;
			connection.configureTCPolicy(permitJoin);
			// Drops any pending countdown first, so a new request restarts the timeout instead of
			// leaving an older one to close the policy early.
			tracker.getTimer().removeListener(this, 0);
			if(permitJoin && permitJoinSeconds != 0xff) {
				tracker.getTimer().addNotifyListener(this, 5, 0, permitJoinSeconds * 1000, 0);
			}
		} catch (Exception e) {
			log.error("Error occures while reconfigure rejoin policy during permit join.", e);
		}
	}
	
	/**
	 * Chooses the outgoing command. Inter-PAN messages are handled first. A ZDO cluster 0 request
	 * whose second-to-last frame byte is 0 is replaced by an EZSP frame 96 command. Other ZDO
	 * requests, including cluster 54 after its policy change, fall through to normal transmission.
	 */
	protected Message getMessage(ZigBeeMessage zigBeeRequest) {
		if(zigBeeRequest instanceof ZigBeeMessageInterpan) {
			return getInterPanMessage((ZigBeeMessageInterpan)zigBeeRequest);
		}
		
		if(zigBeeRequest.getProfileId() == 0) {
			if(zigBeeRequest.getClusterId() == 54) {
				handleRejoinPolicy(zigBeeRequest);
			} else if(zigBeeRequest.getClusterId() == 0) {
				byte[] frame = zigBeeRequest.getFrame().getFrameData(); 
				byte requestType = frame[frame.length - 2];
				if(requestType == 0) {
					// The IEEE address is sent byte-reversed. EZSPCommandCallback reverses it back
					// when it builds the reply.
					byte[] payload = ByteUtils.invert(zigBeeRequest.getIEEEAddress());
					EZSPMessage nwkRequest = new EZSPMessage((byte)(zigBeeRequest.getFrame().getTransactionId() &0xff),
							0, 96, payload, connection.getProtocolVersion());
					return nwkRequest;
				}
			}
		}
		
		byte[] nwkAddr = zigBeeRequest.getNetworkAddress();
		if (nwkAddr == null) {
			// With no network address, the 16-bit broadcast address is used as the destination.
			nwkAddr = Constants._16_BIT_BROADCAST_ADDRESS;
		}
		
		// Builds a big-endian 16-bit value: {0x12, 0x34} gives 0x1234. The second byte is masked
		// so a negative byte such as 0x80 adds 128 and does not subtract, and {0x80, 0x01} keeps
		// the bit pattern 0x8001.
		short nwkAddrShort = (short)((nwkAddr[0] << 8) + ((nwkAddr[1] & 0xFF)) & 0xFFFF);
		byte ezspProtocolVersion = connection.getProtocolVersion();
		
		// Modes 1, 2 and 4 select unicast, multicast and broadcast. Any other mode returns null.
		switch(zigBeeRequest.getTransmissionMode()) {
		case 1: {
			return new UnicastCommand((byte)zigBeeRequest.getFrame().getTransactionId(), (byte)0x00, nwkAddrShort, 
				(byte)zigBeeRequest.getSourceEndpoint(), (byte)zigBeeRequest.getDestinationEndpoint(), 
				(short)zigBeeRequest.getClusterId(), (short)zigBeeRequest.getProfileId(), (short)320, zigBeeRequest.getFrame(), ezspProtocolVersion); 
		}		
		case 2: {
			MulticastCommand multicastCommand = new MulticastCommand((byte)zigBeeRequest.getFrame().getTransactionId()
					, nwkAddrShort, (byte)zigBeeRequest.getSourceEndpoint(), (byte)zigBeeRequest.getDestinationEndpoint()
					, (short)zigBeeRequest.getClusterId(), (short)zigBeeRequest.getProfileId()
					, (short)0 // no options
					, (byte)0
					, (byte)7
					, zigBeeRequest.getFrame().getFrameData(), ezspProtocolVersion);
			return multicastCommand; 
		}
		case 4: {
			return new BroadcastCommand((byte)zigBeeRequest.getFrame().getTransactionId()
					, nwkAddrShort, (byte)zigBeeRequest.getSourceEndpoint(), (byte)zigBeeRequest.getDestinationEndpoint()
					, (short)zigBeeRequest.getClusterId(), (short)zigBeeRequest.getProfileId()
					, (short)0 // no options
					, (byte)0
					, zigBeeRequest.getFrame().getFrameData(), ezspProtocolVersion); 
		}
		}
		return null;
	}
	
	protected void noMessageCallback(Message message) {
		super.noMessageCallback(message);
		if(message instanceof MessageCallbackResponse) {			
			MessageCallbackResponse response = (MessageCallbackResponse)message;
			if(response.getApsFrame().getProfileId() == 0 && response.getApsFrame().getClusterId() == 0x8038) {
			}
		}
	}
	
	/**
	 * Only MessageCallbackResponse goes through the private converter. Inter-PAN and join messages
	 * convert themselves. An EZSP frame 96 reply is then rebuilt as a ZDO response, whatever the
	 * earlier branches set.
	 */
	protected ZigBeeMessage getZigBeeMessage(Message message) {
		ZigBeeMessage zigbeeMessage = null;
		if(message instanceof MessageCallbackResponse) {
			zigbeeMessage = getZigBeeMessage((MessageCallbackResponse)message, null);
		} else if(message instanceof InterpanCallbackResponse) {
			zigbeeMessage = ((InterpanCallbackResponse)message).toZigBeeMessage();
		} else if(message instanceof EZSPChildJoinMessage) {//TODO: do something with this child join message
			zigbeeMessage = ((EZSPChildJoinMessage)message).toZigBeeMessage();
		} else if(message instanceof EZSPTrustCenterJoinMessage) {//TODO: do something with this TC join message
			zigbeeMessage = ((EZSPTrustCenterJoinMessage)message).toZigBeeMessage();
		}
		
		// response to a network address lookup: build a ZDO network address response
		if(message instanceof EZSPMessage) { 
			EZSPMessage ezspMessage = (EZSPMessage) message;
			if(ezspMessage.getFrameIdentifier() == 96) {
				// Left as zeros here. EZSPCommandCallback copies the real IEEE address in from its
				// request.
				byte srcIEEEAddress[] = new byte[8];
				byte[] scrNWKAddressInverted = ezspMessage.getPayload();
				byte[] srcNWKAddress = ByteUtils.invert(scrNWKAddressInverted);
				byte status = 0;
				if(srcNWKAddress[0] == EmberStatusEnumeration.EMBER_NULL_NODE_ID[0] 
						&& srcNWKAddress[1] == EmberStatusEnumeration.EMBER_NULL_NODE_ID[1]) {
					status = (byte)-127;
				}
				// Layout: byte 0 sequence number, byte 1 status, bytes 2 to 9 IEEE address, bytes
				// 10 and 11 the network address as received in the payload.
				byte[] frame = new byte[12];
				frame[0] = (byte)(ezspMessage.getSequenceNumber() & 0xFF);
				frame[1] = status;
				System.arraycopy(srcIEEEAddress, 0, frame, 2, 8);
				System.arraycopy(scrNWKAddressInverted, 0, frame, 10, 2);
				ZDOFrame zdoFrame = new ZDOFrameImpl(frame);
				zigbeeMessage = new ZigBeeMessageImpl(srcIEEEAddress, srcNWKAddress, 
						0, 0, 0, 
						32768, zdoFrame, 1);
			}
		}
		
		return zigbeeMessage;
	}
	
	/**
	 * Maps delivery and status callbacks to confirmations. The network address is written
	 * little-endian from the index or destination field. A reason string is attached only for a
	 * nonzero status. Delivery callbacks carry their message tag and status responses their
	 * sequence number. Other messages give null.
	 */
	protected ZigBeeConfirmation getZigBeeConfirmation(Message message) {
		if(message instanceof DeliveryCallbackResponse) {
			DeliveryCallbackResponse response = (DeliveryCallbackResponse) message;
			
			String reason = null;
			byte[] nwkAddr = new byte[2];
			EmberUtils.write16BitLitlleEndian(response.getIndexOrDestination(), nwkAddr, 0);
			int status = response.getStatus();
			if(status != 0) {
				reason = EmberStatusEnumeration.statusToString(status);
			}
			return new ZigBeeConfirmationImpl(null, nwkAddr, -1, status, reason, response.getMessageTag());
		}
		
		if(message instanceof StatusResponse) {
			StatusResponse response = (StatusResponse) message;
			
			String reason = null;
			byte[] nwkAddr = new byte[2];
			EmberUtils.write16BitLitlleEndian(response.getIndexOrDestination(), nwkAddr, 0);
			int status = response.getStatus()&0xFF;
			if(status != 0) {
				reason = EmberStatusEnumeration.statusToString(status);
			}
			return new ZigBeeConfirmationImpl(null, nwkAddr, -1, status, reason, response.getSequenceNumber());
		}
		
		return null;
	}
	
	/**
	 * Unicast commands get the fragment-aware confirmation callback. Broadcasts and multicasts get
	 * a callback that accepts several responses. Only EZSP frame 96 commands get
	 * EZSPCommandCallback. Anything else gets no callback.
	 */
	protected MessageCallback getMessageCallback(Message message, TransmitCallback callback) {
		if(message instanceof UnicastCommand) {
			return new ZigBeeTransmissionCallback((UnicastCommand) message
					, callback, this, useSPI, log);
		} else if (message instanceof BroadcastCommand 
				|| message instanceof MulticastCommand) {
			return new ZigBeeMultipleResponsesTransmissionCallback((EZSPMessage) message, callback, this, log);
		} else if (message instanceof EZSPMessage) {
			EZSPMessage ezspMessage = (EZSPMessage) message;
			if(ezspMessage.getFrameIdentifier() == 96) {
				return new EZSPCommandCallback(ezspMessage, callback, this, log);
			}
		}
		
		return null; 
	}
	
	/**
	 * Joins the contents of every MessageCallbackResponse in order. Null slots and other types are
	 * skipped. The buffer allows 128 bytes per fragment. The addresses and APS fields come from
	 * the last MessageCallbackResponse found. An empty or null array gives null.
	 */
	protected ZigBeeMessage getZigBeeMessage(Message[] messages) {
		if(messages != null && messages.length > 0) {
			byte[] buffer = new byte[messages.length * 128];
			int totalLength = 0;
			MessageCallbackResponse messageCallbackResponse = null;
			for (int i = 0; i < messages.length; i++) {
				Message message = messages[i];
				if(message instanceof MessageCallbackResponse) {
					messageCallbackResponse = (MessageCallbackResponse)message;
					if(messageCallbackResponse.getMessageContents() != null) {
						System.arraycopy(messageCallbackResponse.getMessageContents(), 0, buffer, totalLength, messageCallbackResponse.getMessageContents().length);
						totalLength += messageCallbackResponse.getMessageContents().length;
					}
				}
			}
			byte[] contents = new byte[totalLength];
			System.arraycopy(buffer, 0, contents, 0, totalLength);
			return getZigBeeMessage(messageCallbackResponse, contents);
		}
		return null;
	}
	
	/**
	 * The cast to short keeps only bit 15 of the options after the mask, so a fragment is one with
	 * that bit set. Its group id is returned as the packed fragment position, or -1 for
	 * unfragmented messages.
	 */
	protected int getFragmentedMessageIndex(Message message) {
		if(message instanceof MessageCallbackResponse) {
			MessageCallbackResponse messageCallbackResponse = (MessageCallbackResponse) message;
			short isFragment = (short) (messageCallbackResponse.getApsFrame().getOptions() & ~0x7fff);
			if(isFragment != 0) {
				return messageCallbackResponse.getApsFrame().getGroupId();
			}
		}
		
		return -1;
	}

	/**
	 * Splits the sender id big-endian: 0x1A2B gives {0x1A, 0x2B}. The IEEE address comes from node
	 * discovery and stays null if no device is known or the service is absent. RSSI is recorded
	 * before the frame is built.
	 */
	private ZigBeeMessage getZigBeeMessage(MessageCallbackResponse message, byte[] messageContents) {
		byte[] srcNWKAddress = new byte[2];
		srcNWKAddress[0] = (byte) (message.getSender() >>> 8 & 0xFF);
		srcNWKAddress[1] = (byte) (message.getSender() & 0xFF);
		byte[] srcIEEEAddress = null;
		if(transmitService != null && transmitService.nodeDiscoveryService != null 
				&& srcNWKAddress != null && srcIEEEAddress == null) {
			ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(srcNWKAddress);
			if(device != null) {
				srcIEEEAddress = device.getIEEEAddress();
			}
		}
		((AbstractCoordinatorInterface)connection.getCoordinatorInterface()).addRSSI(srcNWKAddress, srcIEEEAddress, message.getLastHopRssi());
	
		int srcEndpoint = message.getApsFrame().getSourceEndpoint();
		int profileId = 0xffFF & message.getApsFrame().getProfileId();
		
		Frame zFrame = null;
		// Only endpoint 0 with profile 0 is parsed as a ZDO frame. Every other pair is parsed as
		// ZCL. Merged fragment contents replace the message's own contents when given.
		if(srcEndpoint == 0 && profileId == 0) {
			zFrame = new ZDOFrameImpl(messageContents == null ? message.getMessageContents() : messageContents);
		}
		else {
			zFrame = new ZCLFrameImpl(messageContents == null ? message.getMessageContents() : messageContents);
		}
		ZigBeeMessage zigBeeMessage = new ZigBeeMessageImpl(srcIEEEAddress, srcNWKAddress
				, 0xff & message.getApsFrame().getDestinationEndpoint()
				, 0xff & message.getApsFrame().getSourceEndpoint()
				, profileId
				, 0xffFF & message.getApsFrame().getClusterId()
				, zFrame
				, 1); //TODO: What should be here for broadcasts and multicasts?
		
		return zigBeeMessage;
	}
	
	/**
	 * Sends the reply on a new thread so the receive path is not held up by the wait of up to
	 * 10000 ms for the response. Failures are only logged and do not reach the transmit callback.
	 */
	private void sendAcknowledgement(final UnicastCommand request, final MessageCallbackResponse message, final byte fragmentIndex) {
		
		new Thread(new Runnable() {
			public void run() {
				ApsFrame apsFrame = message.getApsFrame();
				// Forces the high byte to 0xFF and keeps the fragment index in the low byte: group
				// id 0x0301 becomes 0xFF01.
				short groupId = (short)(apsFrame.getGroupId() | 0xFF << 8);
				// The reply's sequence number is the request's plus the 1-based fragment index, so
				// fragment 0 is acknowledged with sequence plus 1.
				ReplyCommand reply = new ReplyCommand((byte)(request.getSequenceNumber() + fragmentIndex), message.getSender(), apsFrame.getSourceEndpoint(), apsFrame.getDestinationEndpoint(), apsFrame.getClusterId(),apsFrame.getProfileId(), apsFrame.getOptions(), groupId, apsFrame.getSequence(), null, connection.getProtocolVersion());
				try {
					EZSPMessage response = connection.generalCommandHandler.sendGeneralCommand(reply, 57, false, 10000L);
					if(response == null || response.getPayload() == null) {
						throw new IOException("No response received to: " + reply);
					}
					int status;
					// A nonzero first payload byte is reported as a failed acknowledgement.
					if((status = (response.getPayload()[0] & 0xFF)) != 0) {
						throw new IOException("Unnsuccesful status(" + status +") received to: " + reply);
					}
				} catch (IOException ioe) {
					log.error("Eror while sending APS Acknowledfement via sendReply to request: " + request, ioe);
				}
			}
		}, "Ember APS acknowledgement for fragmented message.").start();
	}
	
	/**
	 * Holds fragments of one unicast reply in messages, which is rebuilt each time a fragment with
	 * index 0 arrives.
	 */
	public static class ZigBeeTransmissionCallback extends TransmitCallbackWithConfirmationWrapper
	{
		final UnicastCommand request;
		final EmberTransmisstionHandler emberTransmisstionHandler;
		final boolean usSPI;
		Message[] messages;
		
		public ZigBeeTransmissionCallback(UnicastCommand message,
				TransmitCallback transmitCallback, TransmitServiceHelper transmitServiceHelper, boolean usSPI, Log log) {
			super(transmitCallback, transmitServiceHelper, log);
			emberTransmisstionHandler = (EmberTransmisstionHandler) transmitServiceHelper;
			request = message;
			this.usSPI = usSPI;
		}

		/**
		 * With SPI enabled, a StatusResponse with the request's sequence number is accepted and
		 * given the request's destination, so the confirmation reports the right network address.
		 * Otherwise matching goes to EmberUtils together with the fragments collected so far.
		 */
		public boolean accepts(Message message) {
			if(usSPI && message instanceof StatusResponse) {
				StatusResponse status = (StatusResponse) message;
				if(request.getSequenceNumber() == status.getSequenceNumber()) {
					status.setIndexOrDestination(request.getIndexOrDestination());
					return true;
				}
			}
			return EmberUtils.accepts(request, messages, message, log);
		}

		/**
		 * Returning false keeps this callback for later frames. That is done after a confirmation
		 * and for every fragment but the last. A confirmation that throws while parsing returns
		 * true and ends it.
		 */
		public boolean receivedMessage(Message message) {
			ZigBeeConfirmation confirmation = null;
			try {
				confirmation = emberTransmisstionHandler.getZigBeeConfirmation(message);
			} catch(Exception e) {
				log.error("Error while parsing Message to ZigBeeConfirmation : " + ByteUtils.bytesToHexString(message.getData()), e);
				return true;
			}
			if(confirmation != null) {
				try {
					transmitCallback.received(confirmation);
				} catch(Throwable t) {
					log.error("Error while calling TransmitCallback : " + transmitCallback, t);
				}
				return false; //Send confirmation should be received only once.
			}
			
			ZigBeeMessage response = null;
			try {
				int fragmentedMessageIndex = emberTransmisstionHandler.getFragmentedMessageIndex(message);
				if(fragmentedMessageIndex == -1) {
					response = emberTransmisstionHandler.getZigBeeMessage(message);
				} else {
					// The packed index holds the total count in the high byte and the current
					// position in the low byte: 0x0301 means fragment 1 of 3.
					int totalLength = (fragmentedMessageIndex >>> 8 & 0xFF);
					int curIndex = (fragmentedMessageIndex & 0xFF);
					log.debug("Fragmented message " + totalLength + " " + curIndex, null);
					// A fragment other than index 0 arriving first would find messages still null.
					// That throws here, and the outer catch logs it.
					if(curIndex == 0) {
						messages = new EZSPMessage[totalLength];
					}
					messages[curIndex] = message;
					emberTransmisstionHandler.sendAcknowledgement(request, (MessageCallbackResponse) message, (byte) (curIndex + 1));
					// With 3 fragments, indices 0 and 1 return false and index 2 triggers the
					// merge.
					if(curIndex + 1 != messages.length) {
						if(curIndex >= messages.length) {
							log.error("Error while parsing fragmented Message to ZigBeeMessage : " + ByteUtils.bytesToHexString(message.getData()), null);
						}
						return false;
					}
					response = emberTransmisstionHandler.getZigBeeMessage(messages);
				}
			} catch(Exception e) {
				log.error("Error while parsing Message to ZigBeeMessage : " + ByteUtils.bytesToHexString(message.getData()), e);
			}
			if(response != null) {
				try {
					transmitCallback.received(response);
				} catch(Throwable t) {
					log.error("Error while calling TransmitCallback : " + transmitCallback, t);
				}
			}
			return true; // allow only one callback per send command
		}
		
	}
	
	/**
	 * Matches broadcast and multicast responses through EmberUtils. Delivery of the several
	 * responses is handled by the base wrapper.
	 */
	public static class ZigBeeMultipleResponsesTransmissionCallback extends TransmitCallbackForMultipleResponsesWrapper {
		private final EZSPMessage request;
		
		public ZigBeeMultipleResponsesTransmissionCallback(EZSPMessage message,
				TransmitCallback transmitCallback,
				TransmitServiceHelper transmitServiceHelper, Log log) {
			super(transmitCallback, transmitServiceHelper, log);
			request = message;
		}

		public boolean accepts(Message message) {
			return EmberUtils.accepts(request, message);
		}
		
	}
	
	public static class EZSPCommandCallback extends TransmitCallbackWrapper {
		private final EZSPMessage request;
		
		public EZSPCommandCallback(EZSPMessage message,
				TransmitCallback transmitCallback,
				EmberTransmisstionHandler transmitServiceHelper, Log log) {
			super(transmitCallback, transmitServiceHelper, log);
			request = message;
		}

		/**
		 * Casts without checking, so any message offered here must be an EZSPMessage. It matches
		 * on both sequence number and frame identifier.
		 */
		public boolean accepts(Message message) {
			EZSPMessage messageRsp = (EZSPMessage) message;
			return (messageRsp.getSequenceNumber() == request.getSequenceNumber() && 
					messageRsp.getFrameIdentifier() == request.getFrameIdentifier());
		}
		
		/**
		 * For a ZDO cluster 32768 reply built from frame 96, the message gets the IEEE address
		 * reversed back from the request payload. The frame gets the payload bytes unchanged,
		 * starting one byte after its payload offset.
		 */
		public boolean receivedMessage(Message message) {
			ZigBeeMessage response = null;
			try {
				response = ((EmberTransmisstionHandler)transmitServiceHelper).getZigBeeMessage(message);
			} catch(Exception e) {
				log.error("Error while parsing to Message to ZigBeeMessage : " + ByteUtils.bytesToHexString(message.getData()), e);
			}
			if(response != null) {
				try {
					if(response.getProfileId() == 0 && response.getClusterId() == 32768) {
						byte[] ieeeAddress = request.getPayload();
						((ZigBeeMessageImpl)response).setIEEEAddress(ByteUtils.invert(ieeeAddress));
						ZDOFrame zdoFrame = (ZDOFrame) response.getFrame();
						System.arraycopy(ieeeAddress, 0, zdoFrame.getFrameData(), zdoFrame.getPayloadOffset() + 1, 8);
					}
					transmitCallback.received(response);
				} catch(Throwable t) {
					log.error("Error while calling TransmitCallback : " + transmitCallback, t);
				}
			}
			// Returns true even when conversion fails, so one matching frame ends this callback.
			return true; // allow only one callback per send command
		}
	}
	
}
