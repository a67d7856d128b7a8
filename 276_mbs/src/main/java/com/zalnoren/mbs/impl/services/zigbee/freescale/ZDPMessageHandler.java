package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.Frame;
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
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Freescale ZDO messages handler.
 * 
 */
public class ZDPMessageHandler extends TransmitServiceHelper {
	
	// ZDO message group codes:
	
	/** Group code of the ZDO messages - request **/
	public static final int GROUP_CODE_A2_REQ = 0xA2;

	/** Group code of the ZDO messages - response **/	
	public static final int GROUP_CODE_A0_RSP = 0xA0;
	
	/** Group code of the ZDO messages - indication **/
	public static final int GROUP_CODE_A3_REQ = 0xA3;
	
	/** Operation code of the ZDO messages - Mgmt LQI Request **/
	public static final int MGMT_LQI_REQ = 0x31;
	
	/** Operation code of the ZDO messages - response on MGMT_LQI_REQ **/
	public static final int MGMT_LQI_RSP = 0xB1;
	
	// ZDO message operation codes:
	
	/** Operation code of the ZDO messages - IEEE Addr Request **/
	public static final int IEEE_ADDR_REQ = 0x1;
		
	/** Operation code of the ZDO messages - IEEE Addr Response **/
	public static final int IEEE_ADDR_RSP = 0x81;

	/** Operation code of the ZDO messages - Nwk Addr Request **/	
	public static final int NWK_ADDR_REQ = 0x0;
		
	/** Operation code of the ZDO messages - Nwk Addr Response **/
	public static final int NWK_ADDR_RSP = 0x80;
		
	/** Operation code of the ZDO messages - Simple Descriptor Request **/
	public static final int SIMPLE_DESCR_REQ = 0x4;

	/** Operation code of the ZDO messages - Simple Descriptor Response **/
	public static final int SIMPLE_DESCR_RSP = 0x84;

	/** Operation code of the ZDO messages - Node Descriptor Request **/
	public static final int NODE_DESCR_REQ = 0x2;
	
	/** Operation code of the ZDO messages - Node Descriptor Response **/
	public static final int NODE_DESCR_RSP = 0x82;
	
	/** Operation code of the ZDO messages - Power Descriptor Request **/
	public static final int POWER_DESCR_REQ = 0x3;
	
	/** Operation code of the ZDO messages - Power Descriptor Response **/
	public static final int POWER_DESCR_RSP = 0x83;
	
	/** Operation code of the ZDO messages - Active Endpoint Request **/
	public static final int ACTIVE_EP_REQ = 0x5;
	
	/** Operation code of the ZDO messages - Active Endpoint Response **/
	public static final int ACTIVE_EP_RSP = 0x85;

	/** Operation code of the ZDO messages - Match Descriptor Request **/
	public static final int MATCH_DESC_REQ = 0x6;
	
	/** Operation code of the ZDO messages - Match Descriptor Response **/
	public static final int MATCH_DESC_RSP = 0x86;

	/** Operation code of the ZDO messages - Device Annce **/
	public static final int DEVICE_ANNCE_REQ = 0x13;
		
	/** Operation code of the ZDO messages - Bind Request **/
	public static final int BIND_REQ = 0x21;
	
	/** Operation code of the ZDO messages - Bind Response **/
	public static final int BIND_RSP = 0xA1;
	
	/** Operation code of the ZDO messages - Unbind Request **/ 
	public static final int UNBIND_REQ = 0x22;
	
	/** Operation code of the ZDO messages - Unbind Response **/
	public static final int UNBIND_RSP = 0xA2;
		
	/** Operation code of the ZDO messages - Replace Device Request **/
	public static final int REPLACE_DEV_REQ = 0x24;
		
	/** Operation code of the ZDO messages - Replace Device Response **/
	public static final int REPLACE_DEV_RSP = 0xA4;
	
	/** Operation code of the ZDO messages - Mgmt Bind Request **/
	public static final int MGMT_BIND_REQ = 0x33;
		
	/** Operation code of the ZDO messages - Mgmt Bind Response **/
	public static final int MGMT_BIND_RSP = 0xB3;
	
	/** Operation code of the ZDO messages - Mgmt Leave Request **/
	public static final int MGMT_LEAVE_REQ = 0x34;
		
	/** Operation code of the ZDO messages - Mgmt Leave Response **/
	public static final int MGMT_LEAVE_RSP = 0xB4;
	
	/** Operation code of the ZDO messages - Mgmt Network Update Request **/
	public static final int MGMT_NWK_UPDATE_REQUEST = 0x38;
		
	/** Operation code of the ZDO messages - Mgmt. Permit joining request **/
	public static final int MGMT_PERMIT_JOINING_REQ = 0x36;
		
	/** Operation code of the ZDO messages - Mgmt. Permit joining response **/
	public static final int MGMT_PERMIT_JOINING_RSP = 0xB6;
	
	/** Operation code of the NLME permit joining confirm message */
	public static final int NLME_PERMIT_JOINING_CONFIRM = 0xF9;

	/** Internal message for handling encrypted transport key messages */
	public static final int APSME_PROCESS_SECURE_FRAME = 0xCC;

	/** 16-bit address of the coordinator. */
	public static final byte[] COORDINATOR_NWK_ADDR = new byte[] { 0x00, 0x00 };

	public ZDPMessageHandler(TransmitServiceAccess transmitService, Communicator communicator, 
			BasicTracker serviceTracker,ZDOStateManager zdoStateManager, Log log) {
		super(transmitService, communicator, serviceTracker, log);
		// The state manager is queued ahead of other callbacks so it sees every incoming ZDP
		// message.
		synchronized (lock) {
			callbackQueue.add(zdoStateManager);
		}
	}
	
	/**
	 * @param channel channel number
	 * @throws ZigBeeException thrown when channel operation cannot be set
	 */
	public void setChannel(int channel) throws ZigBeeException {
		// Example: channel 11 gives mask 0x00000800; the mask is written little-endian into the
		// first four payload bytes.
		int channelMask = 1 << channel;
		byte[] payload=new byte[6];
		
		ByteUtils._32BitsToLittleEndian(channelMask, payload, 0);

		// The byte -2 is 0xFE, the scan duration value sent with this request.
		payload[4] = -2;			// scan duration
		payload[5] = 1;		// network update id
		// A receiving device is expected to interpret the “0xFF 0xFD” portion of the NWK address field as “all devices with 
		// receiver enabled when idle.”
		byte[] broadcastAddressSecureRx = new byte[] { (byte) 0xff, (byte) 0xfd };
		
		// This address is inverted again when the frame is built, so the byte order passed here is
		// the API order, not the wire order.
		ZDPMessage msg = new ZDPMessage(ZDPMessageHandler.GROUP_CODE_A2_REQ,
				ZDPMessageHandler.MGMT_NWK_UPDATE_REQUEST, broadcastAddressSecureRx,null, payload);
		
		// Blocks up to the ten-second timeout of the blocking sender.
		ZDPMessage rsp=sendRequestBlocking(msg);
		
		// No response is only logged, so the method still returns normally.
		if (rsp == null) {
			log.warning("Coordinator didn't respond to ZDO_MGMT_NWK_UPDATE_REQ (ZDOMessageHandler.setChannel) command!", null); //$NON-NLS-1$
		}
	}

	/**
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper#getMessage(byte[])
	 */
	protected Message getMessage(byte[] message) {
		// Frames of three bytes or fewer cannot hold a group code and are not treated as ZDP.
		if (message.length > 3) {
			int groupCode = (message[1] & 0xFF);
			// Both request and response group codes are accepted, so echoed requests are parsed as
			// ZDP messages too.
			if (groupCode == ZDPMessageHandler.GROUP_CODE_A2_REQ
					|| groupCode == ZDPMessageHandler.GROUP_CODE_A0_RSP) {
				return new ZDPMessage(message);
			}
		}
		return null;
	}
	
	/**
	 * Create internal message from ZigBeeMessage
	 * @param message ZigBeeMessage
	 * @return the created internal message
	 */
	protected Message getMessage(ZigBeeMessage message) {
		Frame frame = message.getFrame();
		if (frame instanceof ZDOFrame) {
			ZDOFrame zdoFrame = (ZDOFrame) frame;
			// The cluster id is used directly as the ZDP operation code.
			int operationCode = message.getClusterId();
			return new ZDPMessage(ZDPMessageHandler.GROUP_CODE_A2_REQ,
					operationCode, message.getNetworkAddress(),
					message.getIEEEAddress(), zdoFrame.getPayloadData());
		}
		return null;
	}
	
	/**
	 * Create ZigBeeMessage from internal message
	 * @param message Message
	 * @return the created ZigBeeMessage
	 */
	protected ZigBeeMessage getZigBeeMessage(Message message) {
		if (message instanceof ZDPMessage) {
			ZDPMessage zdpMsg = (ZDPMessage) message;
			
			// Fill in whichever address is missing from the node discovery service
			byte[] nwkAddress = zdpMsg.getNetworkAddress();
			byte[] ieeeAddress = zdpMsg.getIEEEAddress();
			
			if (transmitService != null) {
				if (nwkAddress == null && ieeeAddress != null) {
					ZigBeeDevice zbDevice = transmitService.nodeDiscoveryService.getDeviceByIEEEAddress(ieeeAddress);
					if (zbDevice != null) {
						nwkAddress = zbDevice.getNetworkAddress();
					}
				}
	
				if (nwkAddress != null && ieeeAddress == null) {
					ZigBeeDevice zbDevice = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(nwkAddress);
					if (zbDevice != null) {
						ieeeAddress = zbDevice.getIEEEAddress();
					}
				}
			}
			
			// Example: opcode 0x85 gives 32640 + 133 = 32773; the mask keeps the opcode in 0..255.
			final int clusterId = 32640 + (zdpMsg.getOperationCode() & 0xFF);

			// Endpoints, profile and the trailing values are fixed for ZDO traffic.
			return new ZigBeeMessageImpl(ieeeAddress, nwkAddress,
					0, 0,
					0, clusterId, new ZDOFrameImpl(
							zdpMsg.getDataPayload(), -1),
					1);
		}
		return null;
	}
	
	/**
	 * @see com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper#getZigBeeConfirmation(com.zalnoren.mbs.services.zigbee.driver.Message)
	 */
	protected ZigBeeConfirmation getZigBeeConfirmation(Message message) {
		// No confirmation is produced for ZDP messages.
		return null;
	}
	
	/**
	 * @see com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper#getMessageCallback(com.zalnoren.mbs.services.zigbee.driver.Message, com.zalnoren.mbs.services.zigbee.TransmitCallback)
	 */
	protected MessageCallback getMessageCallback(Message message, TransmitCallback cb) {
		// Only ZDP messages reach this handler, so the cast is expected to hold.
		ZDPMessage msg = (ZDPMessage) message;
		
		// Match descriptor requests may receive more than one response
		switch (msg.getOperationCode()) {
			case ZDPMessageHandler.MATCH_DESC_REQ:
				return new ZDPMultipleResponsesMessageCallback(msg, cb, this, log);

			default:
				return new ZDPMessageCallback(msg, cb,this, log);
		}
	}
	
	/**
	 * Sends given message to coordinator and waits with timeout for
	 * response.
	 * 
	 * @param message to be sent
	 * @return received response message
	 * @throws ZigBeeException 
	 */
	protected ZDPMessage sendRequestBlocking(ZDPMessage message) throws ZigBeeException {
		// Timeout in milliseconds, used for both the send and the wait.
		final long timeout = 10000;

		ZDPMessageCallbackInternal callback = new ZDPMessageCallbackInternal(message);
		// The callback monitor is held through the send so a quick reply waits for the waiter
		// before it can signal.
		synchronized (callback) {
			try {
				sendMessage(message, callback, timeout);
			} catch (IOException ioe) {
				// Error code -3 is passed to callers when the send itself fails.
				throw new ZigBeeException(-3,	"Error when sending ZDO message: " + message, ioe); //$NON-NLS-1$
			}
			
			return (ZDPMessage) callback.waitForResponse(timeout);
		}
	}
}
