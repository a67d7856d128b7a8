package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;

/**
 * Handles ZDO related communication with TI coordinator. If the discovered coordinator is TI type
 * the class realizes the most of ZDO functionality like form network, permit join, set/get channel.
 */
public class ZDOMessageHandler extends TransmitServiceHelper {
	
	// data
	private byte[] ieeeAddress;
	private final Dictionary coordinatorProperties;
	
	// coordinator interface
	TICoordinatorInterface coordinatorInterface;

	/**
	 * Instantiates a new ZDO Message Handler
	 * @param transmitService
	 * @param communicator
	 * @param tracker
	 * @param zdoStateManager
	 * @param properties
	 * @param log
	 */
	public ZDOMessageHandler(TransmitServiceAccess transmitService, Communicator communicator, BasicTracker tracker, 
			ZDOStateManager zdoStateManager, Dictionary properties, Log log) {
		
		super(transmitService, communicator, tracker, log);

		this.coordinatorProperties = properties;
		
		// The state manager is queued as a callback so asynchronous ZDO state notifications reach
		// it; lock guards callbackQueue, which the helper also uses.
		synchronized (lock) {
			callbackQueue.add(zdoStateManager);
		}
		
	}

	void setZdoPermitJoint(boolean enable) {
	}
	
	// NETWORK MANAGEMENT 
	
	/**
	 * Sends the ZDO_STARTUP_FROM_APP command to form a network and 
	 * waits on the zdo state manager for the coordinator state. If the
	 * state has not been reached within 60 seconds a ZigBeeException is thrown.   
	 * @param zdoStateManager
	 * @return true if a network has been formed successfully
	 */
	public boolean formNetwork(ZDOStateManager zdoStateManager) throws ZigBeeException {
		TIMessage msg = new TIMessage(32, 5, 
				64, new byte[]{0, 0});
		TIMessage rsp = sendRequestBlocking(msg);

		if(rsp == null)
			throw new ZigBeeException("Coordinator didn't respond to ZDO_STARTUP_FROM_APP command!");

		byte [] rspData = rsp.getPayload();

		// Only status 2 counts as failure here; any other status byte falls through to waiting for
		// the state change.
		if(rspData[0] == 2) // command (synchronous confirmation) performed, but failed 
			throw new ZigBeeException("Coordinator returns unsuccessful status of ZDO_STARTUP_FROM_APP command!");
		
		// Blocks up to 60 s for state 9; formNetwork returns true only once this wait has
		// returned, so a failure here propagates out of waitForState.
		zdoStateManager.waitForState(9, 60000L); 
		
		return true;
	}

	/*
	 * Permits joining for the specified period. 
	 */
	public void permitJoin(int duration) throws ZigBeeException {
		// Payload: two address bytes set to zero, the duration truncated to one byte, then a
		// trailing flag byte of 1. A duration above 255 wraps, so 256 becomes 0.
		byte[] payload = new byte[4];

		payload[0] = 0;
		payload[1] = 0;
		payload[2] = (byte)duration;
		payload[3] = 1;
		TIMessage msg = new TIMessage(32, 
				5, 
				54, payload);
		TIMessage rsp = sendRequestBlocking(msg);

		if(rsp == null) 
			throw new ZigBeeException("Coordinator didn't respond to ZDO_MGMT_PERMIT_JOIN_REQ command!");
		// read the status
		byte [] rspData = rsp.getPayload();

		// status should be success
		if(rspData[0] != 0)
			throw new ZigBeeException("Coordinator returns unsuccessful status of ZDO_MGMT_PERMIT_JOIN_RSP command!");
	}

	/**
	 * <b>IMPORTANT:</b> 	Demands the coordinator connection to be specified profile independent.
	 * @param channel
	 * @return true if the channel has been set successfully
	 * @throws ZigBeeException
	 */
	public boolean setChannel(int channel) throws ZigBeeException {
		// One bit per channel, as in a ZigBee channel mask: channel 15 gives 1 << 15 = 0x00008000.
		// Channels of 31 or more do not fit and shift modulo 32.
		int channelMask = 1 << channel;
		byte[] payload = new byte[11];
		
		// 65533 is 0xFFFD, written little endian as FD FF.
		ByteUtils._16BitsToLittleEndian(65533, payload, 0);
		payload[2] = (byte)15;
		ByteUtils._32BitsToLittleEndian(channelMask, payload, 3);
		payload[7] = (byte)0xFE;	// Concentrator radius
		payload[8] = (byte)10;	// Concentrator discovery time
		ByteUtils._16BitsToLittleEndian(0, payload, 9);
		TIMessage msg = new TIMessage(32, 
				5, 
				55, payload);
		TIMessage rsp = sendRequestBlocking(msg);

		if(rsp == null) 
			throw new ZigBeeException("Coordinator didn't respond to ZDO_MGMT_NWK_UPDATE_REQ (ZDOMessageHandler.setChannel) command!");

		// read the status
		byte [] rspData = rsp.getPayload();

		// status should be success
		if(rspData[0] != 0) {
			// A non-zero status is reported as false rather than thrown, unlike the
			// missing-response case.
			return false;
		}
		
		return true;
	}

	/**
	 * <b>IMPORTANT:</b>	Demands the coordinator connection to be specified profile independent.
	 * @return the current channel of the coordinator's network, or -1 if it was not found
	 */
	public int getChannel() throws ZigBeeException {
		return getChannel((byte)0);
	}

	/**
	 * Pages through network discovery results starting at startIndex, recursing with the next
	 * index until this coordinator's network is found or all networkCount entries are consumed.
	 */
	private int getChannel(byte startIndex) throws ZigBeeException {
		// The IEEE address is resolved once and cached; later calls skip both the property lookup
		// and the address request.
		if(ieeeAddress == null) {
			String ieeeAddressString = (String)coordinatorProperties.get("controller.id");

			// The controller.id property is used only when it holds exactly 16 hex digits, read as
			// 8 bytes big endian; otherwise the coordinator is asked directly.
			if (ieeeAddressString != null && ieeeAddressString.length() == 16) {
				ieeeAddress = new byte[8]; // 8 bytes for ieee address

				for (int i = 0; i < ieeeAddress.length; i++) {
					String byteString = ieeeAddressString.substring(i * 2, i * 2 + 2);
					ieeeAddress[i] = (byte)Integer.parseInt(byteString, 16);
				}
			} else {

				// Request the 64-bit IEEE address of the coordinator.

				byte[] payload = new byte[]{0, 0, 0, 0};
				TIMessage msg = new TIMessage(32, 
						5, 
						1, payload);
				TIMessage rsp = sendRequestBlocking(msg);

				if(rsp == null) {
					throw new ZigBeeException("Coordinator didn't respond to ZDO_IEEE_ADDR_REQ (ZDOMessageHandler.getChannel) command!");
				}

				//read the ID
				byte[] rspData = rsp.getPayload();

				// status should be success and byte string is delivered in little endian fashion from the Coordinator and
				// will be transformed to big endian
				if(rspData[0] == 0) {
					ieeeAddress = new byte[8]; // 8 bytes for ieee address
					// The coordinator sends the address little endian; reversing it makes it
					// comparable with the big endian bytes parsed from controller.id.
					ByteUtils.invert(rspData, 1, ieeeAddress, 0, 8);
				}
			}

			if(ieeeAddress == null)
				throw new ZigBeeException("Can't get IEEE address of coordinator.");
		}

		byte[] payload = new byte[8];

		ByteUtils._16BitsToLittleEndian(0, payload, 0);
		//set ZigBee scan channels to channel 11-26
		ByteUtils._32BitsToLittleEndian(0x07FFF800, payload, 2);
		payload[6] = (byte)0; //reserved
		payload[7] = startIndex; //startIndex
		TIMessage msg = new TIMessage(32, 
				5, 
				48, payload);
		TIMessage rsp = sendRequestBlocking(msg);

		if(rsp == null) 
			throw new ZigBeeException("Coordinator didn't respond to ZDO_MGMT_NWK_DISC_REQ (ZDOMessageHandler.getChannel) command!");

		//read the results
		byte[] rspData = rsp.getPayload();
		byte[] srcAddress = new byte[2];
		// The source address arrives little endian and is reversed before comparing with the
		// coordinator address constant.
		ByteUtils.invert(rspData, 0, srcAddress, 0, 2);

		//compare source address with coordinator's network address
		if(!ByteUtils.match(srcAddress, Constants._16_BIT_COORDINATOR_ADDRESS)) {
			throw new ZigBeeException("Wrong source address of ZDO_MGMT_NWK_DISC_RSP. Must be coordinator NWK address.");
		}

		//check the status of the response
		byte status = rspData[2];
		if(status != 0) {
			throw new ZigBeeException("Unsuccessful ZDO_MGMT_NWK_DISC_RSP response. Status error: " + status);
		}

		byte networkCount = rspData[3];
		if(networkCount == 0) {
			throw new ZigBeeException("Empty network count from scanning.");
		}

		byte startIndexRsp = rspData[4];
		if(startIndexRsp != startIndex) {
			throw new ZigBeeException("The Returned start index doesn't correspond with the current.");
		}

		// go through the extended PAN ids of all discovered networks and
		// try to find this networks channel
		int networkListCount = rspData[5];
		byte[] extPanId = new byte[8];
		// Each network entry is 12 bytes: an 8-byte extended PAN id followed by the channel byte
		// and three more bytes, so entry i starts at 6 + 12 * i.
		for(int i = 0, rspOffset = 6; i < networkListCount; i++) {
			ByteUtils.invert(rspData, rspOffset, extPanId, 0, 8);
			// update rsp index
			rspOffset += 8; //length of ExtPANId
			if(matchExtendedPANId(extPanId)) {
				byte currentChannel = rspData[rspOffset];
				return currentChannel;
			}
			rspOffset += 4; //skip the remaining fields of the network entry
		}

		// startIndex is a byte, so the sum wraps above 127; networkCount is also a signed byte.
		startIndex += networkListCount;
		if(startIndex < networkCount) {
			int currentChannel = getChannel(startIndex);
			if(currentChannel != -1) {
				return currentChannel;
			}
		}
		return -1;
	}

	/**
	 * Matches the extended PAN Id of the coordinator with this, returned by 
	 * ZDO Management Network Discovery Confirm command. 
	 * 
	 * @param extPanId
	 * @return true if the Id matches with the coordinator
	 */
	private boolean matchExtendedPANId(byte[] extPanId) {
		// The ZStack version is compared on every call, so coordinatorInterface must be set before
		// getChannel is used.
		boolean isVersion_2_6_0 = coordinatorInterface.getZStackVersion().compareTo(TICoordinatorConnection.ZSTACK_VERSION_2_6_0) >= 0;
		if (isVersion_2_6_0) {
			// For ZStack (TI Coordinator) version 2.6.0 and above the first byte is skipped.
			return ByteUtils.match(extPanId, 1, 8, ieeeAddress, 1, 8);
		} else {
			// For ZStack (TI Coordinator) versions below 2.6.0 the whole id is compared.
			return ByteUtils.match(extPanId, ieeeAddress);
		}
	}

	
	/**
	 * Requests an energy scan over the channels in channelMask and returns the quietest channel,
	 * or -1 if none of channels 11 to 26 maps to the lowest reading.
	 */
	public int getChannelWithLeastBackgroundNoise(int channelMask) throws IOException {		
		byte[] payload = new byte[11];
		
		ByteUtils._16BitsToLittleEndian(0, payload, 0);
		payload[2] = (byte)2;
		ByteUtils._32BitsToLittleEndian(channelMask, payload, 3);
		payload[7] = 5; // scansDuration
		payload[8] = 1; // scanCount
		ByteUtils._16BitsToLittleEndian(0, payload, 9); //Set the nwkManagerAddr to the coordinator

		// Create Message and send
		TIMessage msg = new TIMessage(32, 5,
				55, payload);
		
		ZDOResponse rsp = null;
		ZDOSimpleMessageCallback callback = new ZDOSimpleMessageCallback(msg);
		
		// Sending and waiting both happen while holding the callback monitor, so a response cannot
		// be delivered and notified before the wait starts.
		synchronized (callback) {
			sendMessage(msg, callback, 20000L); 

			rsp = (ZDOResponse)callback.waitForResponse(20000L);
		}
		if (rsp == null) {
			throw new IOException("Coordinator didn't respond to ZDO_MGMT_NWK_UPDATE_REQ (ZDOMessageHandler.getChannelWithLeastBackgroundNoise) command!");
		}
		
		byte[] frameData = ((ZDOFrame)rsp.getFrame()).getPayloadData();
		byte status = frameData[0];
		if (status != 0) {
			throw new IOException("Unsuccessful ZDO_MGMT_NWK_UPDATE_NOTIFY response. Status error: " + status);
		}
		
		// The count byte is sign extended; a count of 128 or more becomes negative and the loop
		// does not run.
		int scannedChannelsCount = frameData[9];
		int minEnergyLevel = Integer.MAX_VALUE; //in this hex: 0x7FFFFFFF
		// Ties keep the earliest channel because only a strictly lower energy replaces the
		// minimum.
		int minEnergyChannelIndex = 0;
		int minEnergyChannel = -1;
		for (int i = 0; i < scannedChannelsCount; i++) {
			int energyLevel = frameData[10 + i] & 0xFF; // energy values start at offset 10
			if (energyLevel < minEnergyLevel) {
				minEnergyLevel = energyLevel;
				minEnergyChannelIndex = i;
			}
		}
		
		int counter = 0;
		// Energy values follow the order of set mask bits, so the n-th set bit from channel 11
		// upward is the n-th value. With mask 0x00001800 and index 1, the result is channel 12.
		for (int i = 0x0B; i <= 0x1A ; i++) { // 0x0B is the first ZigBee channel, 0x1A is the last ZigBee channel
			if ((((1 << i) & channelMask) != 0)) { // if it is supported by the user
				if (counter == minEnergyChannelIndex) { // the energy values are ordered by the channels of the mask
					minEnergyChannel = i;
					break;
				}
				counter++;
			}
		}
		return minEnergyChannel;
	}
	
	//////////////////////////////////////// HELPER METHODS ////////////////////////////////////////
	
	/**
	 * Sends a ZDO request and waits up to 10 seconds for a response.
	 * @param message
	 * @return the received message 
	 * @throws ZigBeeException
	 */
	private TIMessage sendRequestBlocking(TIMessage message) throws ZigBeeException {
		return sendRequestBlocking(message, 10000L);
	}

	
	/**
	 * Sends a ZDO request and waits for a response in the scope of the specified timeout.
	 * @param message
	 * @param timeout
	 * @return the received message 
	 * @throws ZigBeeException
	 */
	private TIMessage sendRequestBlocking(TIMessage message, long timeout) throws ZigBeeException {
		TIMessage response;
		ZDOSimpleMessageCallback callback = new ZDOSimpleMessageCallback(message);
		// Same ordering as in getChannelWithLeastBackgroundNoise: hold the callback monitor across
		// send and wait.
		synchronized (callback) {
			try {
				sendMessage(message, callback, timeout);
			} catch (IOException ioe) {
				throw new ZigBeeException(-3, "Error when sending ZDO message: " + message);
			}
			response = (TIMessage)callback.waitForResponse(timeout);
		}
		return response;
	}
	
	/**
	 * Checks if the byte packet represents a ZDO or SAPI message handled here.  
	 * @return ZDOResponse or TIMessage instance for a handled packet, null otherwise 
	 */
	protected Message getMessage(byte[] packet) {
		// Byte 2 holds the message type in its upper three bits and the subsystem in its lower
		// five; byte 3 is the command id.
		if ((packet[2] & 0x1f) == 5) { //ZDO Message
			if ((packet[2] & ~0x1f) == 64) { //Asynchronous message
				return new ZDOResponse(packet);
			} else if ((packet[2] & ~0x1f) == 96) { //Synchronous response
				//read the command Id
				if (packet[3] == 64) {
					return new TIMessage(packet);
				} else if (packet[3] == 55) {
					return new TIMessage(packet);
				} else if (packet[3] == 54) {
					return new ZDOResponse(packet);
				}
			}
		} else if ((packet[2] & 0x1f) == 6) { //SAPI Message
			if (packet[3] == 8) {
				return new ZDOResponse(packet);
			}
		}
		return null; //it's not a ZDO Message
	}
	
	protected Message getMessage(ZigBeeMessage zigBeeRequest) {
		if (zigBeeRequest.getFrame() instanceof ZDOFrame) {
			byte[] payload = null;
			// Bind requests (cluster 33) get the coordinator's source endpoint patched in before
			// sending.
			if (zigBeeRequest.getClusterId() == 33) {
				payload = fixBind(((ZDOFrame)zigBeeRequest.getFrame()).getPayloadData());
			} else if (zigBeeRequest.getClusterId() == 54) {
				byte[] originalPayload = ((ZDOFrame)zigBeeRequest.getFrame()).getPayloadData();
				boolean isVersion_2_6_0 = coordinatorInterface.getZStackVersion().compareTo(TICoordinatorConnection.ZSTACK_VERSION_2_6_0) >= 0;
				// This is the exact complement of the 2.6.0 check, so one of the two branches
				// always returns for cluster 54.
				boolean isVersion_2_5_0 = coordinatorInterface.getZStackVersion().compareTo(TICoordinatorConnection.ZSTACK_VERSION_2_6_0) < 0;
				if (isVersion_2_6_0) {
					// For ZStack (TI Coordinator) versions 2.6.0 and above:
					byte[] mypayload = new byte[5];
					byte[] nwkAddress;
					// Mode 1 is unicast: the address mode byte is 2 and the device's network
					// address is placed little endian. Otherwise mode 15 with broadcast address
					// 0xFFFF is used.
					if (zigBeeRequest.getTransmissionMode() == 1) {
						// Unicast - add the NWK address of the device.
						mypayload[0] = 2;
						ByteUtils.invert(zigBeeRequest.getNetworkAddress(), 0, mypayload, 1, zigBeeRequest.getNetworkAddress().length);
						nwkAddress = zigBeeRequest.getNetworkAddress();
					} else {
						mypayload[0] = 15;
						mypayload[1] = (byte)0xFF;
						mypayload[2] = (byte)0xFF;
						nwkAddress = new byte[] {(byte)0xFF, (byte)0xFF};
					}
					mypayload[3] = originalPayload[0];
					mypayload[4] = originalPayload[1];
					return new ZDORequest(32, 5, 54, nwkAddress, mypayload, zigBeeRequest.getTransmissionMode());
				} else if (isVersion_2_5_0) {
					// For ZStack (TI Coordinator) versions below 2.6.0:
					byte[] mypayload = new byte[4];
					byte[] nwkAddress;
					if (zigBeeRequest.getTransmissionMode() == 1) {
						// Unicast - add the NWK address of the device.
						ByteUtils.invert(zigBeeRequest.getNetworkAddress(), 0, mypayload, 0, zigBeeRequest.getNetworkAddress().length);
						nwkAddress = zigBeeRequest.getNetworkAddress();
					} else {
						mypayload[0] = (byte)0xFF;
						mypayload[1] = (byte)0xFF;
						nwkAddress = new byte[] {(byte)0xFF, (byte)0xFF};
					}
					mypayload[2] = originalPayload[0];
					mypayload[3] = originalPayload[1];
					return new ZDORequest(32, 5, 54, nwkAddress, mypayload, zigBeeRequest.getTransmissionMode());
				}
					
				
			} else {
				payload = ((ZDOFrame)zigBeeRequest.getFrame()).getPayloadData();
			}
			return new ZDORequest(32, 5, zigBeeRequest.getClusterId(), zigBeeRequest.getNetworkAddress(), payload, zigBeeRequest.getTransmissionMode());
		}		
		return null;
	}
	
	/**
	 * Sets the coordinator's source endpoint in a bind request payload
	 * where the source or destination is the coordinator.
	 * @param payload
	 * @return the payload
	 */
	private byte[] fixBind(byte[] payload) {
		try {
			// Byte 11 is the destination address mode; mode 3 means an 8-byte IEEE destination at
			// offset 12 with its endpoint at offset 20.
			byte destinationAddressMode = payload[11];
	
			byte[] ieee = new byte[8];
			byte[] coordIeee = null;
	
			ByteUtils.invert(payload, 0, ieee, 0, 8);
			ZigBeeDevice coord = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
			Integer sorce_EP = new Integer(1);
			if(coord != null) {
				coordIeee = coord.getIEEEAddress();
				sorce_EP = (Integer)coord.getCoordinatorConnection().getConnectionProperties().get("zclDefaultSourceEndpoint");
			}
			// Falls back to endpoint 1 when there is no coordinator device or the property is
			// absent.
			int sorce_endpoint = sorce_EP != null ? sorce_EP.intValue() : 1;
	
			if(ByteUtils.match(ieee, coordIeee)) {
				payload[8] = (byte)sorce_endpoint;
			}
	
			if(destinationAddressMode == 0x03) {
				ByteUtils.invert(payload, 12, ieee, 0, 8);
				if(ByteUtils.match(ieee, coordIeee)) {
					payload[20] = (byte)sorce_endpoint;
				}
			}
		} catch(ArrayIndexOutOfBoundsException aioobe){
			// we need to continue
		}
	
		return payload;
	}
	
	protected ZigBeeMessage getZigBeeMessage(Message message) {
		// Only asynchronous ZDO responses (type 64) are turned into ZigBee messages; the source
		// IEEE address may be null if the device is unknown.
		if ((message instanceof ZDOResponse) && (((ZDOResponse)message).getType() == 64)) {
			ZDOResponse zdoRsp = (ZDOResponse)message;
			byte[] srcNWKddress = zdoRsp.getNetworkAddress();
			byte[] srcIEEEAddress = getIEEEAddress(srcNWKddress);
			ZigBeeMessage zigBeeMessage = new ZigBeeMessageImpl(srcIEEEAddress, srcNWKddress, 0, 0, 0, zdoRsp.getClusterId(), zdoRsp.getFrame(), 1);
			return zigBeeMessage;
		}
		return null;
	}
	
	protected ZigBeeConfirmation getZigBeeConfirmation(Message message) {
		return null;
	}
	
	protected MessageCallback getMessageCallback(Message message, TransmitCallback callback) {
		TIMessage tiMessage = (TIMessage)message;
		if (tiMessage.getType() == 32 &&
				tiMessage.getSubsystem() == 6 && tiMessage.getId() == 8) {
			// Type 32, subsystem 6, id 8 is the SAPI message; any other message must be a
			// ZDORequest, or the cast fails.
			return new SapiJointMessageCallback(tiMessage, callback, this, log);
		} else {
			ZDORequest zdoMsg = (ZDORequest)message;
			if (zdoMsg.getClusterId() == 6) {
				return new ZDOMultipleResponsesMessageCallback(zdoMsg, callback, this, log);
			}
			// Mode 4 with cluster 54 is a broadcast permit join, which may gather several
			// responses.
			if (zdoMsg.getClusterId() == 54 &&
					zdoMsg.getTransmissionMode() == 4) { 
				// It is permit join broadcast request. Treat it as with multiple responses.
				return new ZDOMultipleResponsesMessageCallback(zdoMsg, callback, this, log);
			}
			return new ZDOMessageCallback(zdoMsg, callback, this, log);
		}
	}
	
	protected byte[] getIEEEAddress(byte[] srcNWKddress) {
		if (transmitService != null && transmitService.nodeDiscoveryService != null && srcNWKddress != null) {
			ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(srcNWKddress);
			if (device != null) {
				return device.getIEEEAddress();
			}
		}
		return null;
	}
}
