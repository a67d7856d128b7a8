package com.zalnoren.mbs.services.zigbee.ember;

import com.zalnoren.mbs.impl.services.zigbee.ember.ApsFrame;
import com.zalnoren.mbs.impl.services.zigbee.ember.BroadcastCommand;
import com.zalnoren.mbs.impl.services.zigbee.ember.DeliveryCallbackResponse;
import com.zalnoren.mbs.impl.services.zigbee.ember.MessageCallbackResponse;
import com.zalnoren.mbs.impl.services.zigbee.ember.MulticastCommand;
import com.zalnoren.mbs.impl.services.zigbee.ember.UnicastCommand;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.util.ref.Log;

/**
 * Contains a set of utility methods for the EZSP based driver.
 */
public final class EmberUtils {

	/**
	 * Private constructor: the class holds only static helpers and is never instantiated.
	 */
	private EmberUtils() {
	}

	/**
	 * Shared counter for generateSeqNumber. Volatile makes each read see the latest write, but the
	 * increment in generateSeqNumber is not atomic.
	 */
	private static volatile byte sequenceNumber = 0;

	/**
	 * Writes a <code>int</code> value in the next two bytes starting
	 * from <code>off</code> position and in a little-endian format
	 * @param intValue the <code>int</code> to write 
	 * @param dest the destination array
	 * @param off the offset position to start from 
	 */
	public static void write16BitLitlleEndian(int intValue, byte[] dest, int off) {
		// Only the low 16 bits are written; higher bits of intValue are dropped. Example: 0x1234
		// gives dest[off]=0x34, dest[off+1]=0x12. The caller must leave room for off+1.
		dest[off] = (byte) (intValue & 0xff);
		dest[off + 1] = (byte) (intValue >>> 8);
	}

	/**
	 * Writes an <code>int</code> value in the next four bytes starting
	 * from <code>off</code> position and in a little-endian format
	 * @param intValue the <code>int</code> to write 
	 * @param dest the destination array
	 * @param off the offset position to start from
	 */
	public static void write32BitLitlleEndian(int intValue, byte[] dest, int off) {
		// Least significant byte first. Example: 0x11223344 gives bytes 0x44, 0x33, 0x22, 0x11.
		dest[off] = (byte) (intValue & 0xff);
		dest[off + 1] = (byte) (intValue >>> 8);
		dest[off + 2] = (byte) (intValue >>> 16);
		dest[off + 3] = (byte) (intValue >>> 24);
	}

	/**
	 * Reads the next 16 bits (two bytes) from the buffer starting
	 * from the specified offset in a little-endian format and returns
	 * their <code>int</code> representation
	 * @param src the buffer to read from
	 * @param offset the offset position to start from
	 */
	public static int read16BitLitlleEndian(byte[] src, int offset) {
		// Masking with 0xFF stops sign extension of negative bytes. Example: bytes 0xFE, 0x01 give
		// 0x01FE = 510, never a negative value.
		int b2 = 0xFF & (src[offset]);
		int b1 = 0xFF & (src[offset + 1]);
		return (b1 << 8) + b2;
	}

	/**
	 * Reads the next 32 bits (four bytes) from the buffer starting
	 * from the specified offset in a little-endian format and returns
	 * their <code>int</code> representation
	 * @param src the buffer to read from
	 * @param offset the offset position to start from
	 */
	public static int read32BitLittleEndian(byte[] src, int offset) {
		// If the top byte is 0x80 or more, the shift into bit 31 makes the result a negative int.
		int b4 = 0xFF & (src[offset]);
		int b3 = 0xFF & (src[offset + 1]);
		int b2 = 0xFF & (src[offset + 2]);
		int b1 = 0xFF & (src[offset + 3]);
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}

	/**
	 * Reads the next bytes from the specified buffer starting from the
	 * specified offset and returns the <code>ApsFrame</code>
	 * representation. The read bytes should represent an ApsFrame
	 * structure.
	 * @param src the buffer to read from
	 * @param offset the offset position to start from
	 */
	public static ApsFrame readApsFrame(byte[] src, int offset) {
		// Reads 11 bytes: four 16-bit fields at offsets 0, 2, 6 and 8, and single bytes at 4, 5
		// and 10. The short casts keep the low 16 bits, so values of 0x8000 and above become
		// negative.
		return new ApsFrame((short) read16BitLitlleEndian(src, offset),
				(short) read16BitLitlleEndian(src, offset + 2),
				src[offset + 4], src[offset + 5],
				(short) read16BitLitlleEndian(src, offset + 6),
				(short) read16BitLitlleEndian(src, offset + 8),
				src[offset + 10]);
	}

	/**
	 * Transform a hex String to a byte array with a specified length.
	 * If necessary the destination array will be filled with left 0s.
	 * @param src hex String to be converted
	 * @param length the length of the destination byte array
	 * @return byte array representing the String,
	 * with the specified length.
	 */
	public static byte[] stringToByteArray(String src, int length) {
		// Returns null instead of throwing for a null source or a non-positive length.
		if (src == null || length < 1) {
			return null;
		}
		int stsrc = 0;
		int stdst = 0;
		// If the string holds at least length full byte pairs, only the first length pairs are
		// parsed and the rest is ignored.
		if (src.length() / 2 >= length) {
			stsrc = 0;
			stdst = 0;
		} else {
			// For a shorter string, digits are right-aligned and the leading bytes stay 0.
			// Example: "ABC" with length 4 gives stdst=3 and stsrc=1.
			stdst = length - src.length() / 2;
			stsrc = src.length() % 2;
		}
		byte[] result = new byte[length];
		if (stsrc != 0) {
			// An odd leading digit fills the byte just before the paired bytes. In the example,
			// result[2]=0x0A and result[3]=0xBC, so the result is 00 00 0A BC.
			result[stdst - 1] = Byte.parseByte(src.substring(0, 1), 16);
		}
		for (int i = stdst; i < length; i++) {
			// parseInt is used, not parseByte, so pairs above 0x7F such as "FF" parse and are then
			// narrowed to a byte.
			result[i] = (byte) Integer.parseInt(src.substring(stsrc, stsrc + 2), 16);
			stsrc += 2;
		}
		return result;
	}

	/**
	 * Decides whether response belongs to a unicast request. Delivery callbacks match on the
	 * message tag. Message callbacks must match on endpoint and profile, then on a sequence or
	 * transaction check.
	 */
	public static boolean accepts(UnicastCommand request, Message[] messages, Message response, Log log) {
		if (response instanceof DeliveryCallbackResponse) {
			DeliveryCallbackResponse status = (DeliveryCallbackResponse) response;
			return request.getMessageTag() == status.getMessageTag();
		} else if (response instanceof MessageCallbackResponse) {
			MessageCallbackResponse callBackResponse = (MessageCallbackResponse) response;
			int requestDestEndpoint = (0xFF & request.getApsFrame().getDestinationEndpoint());
			int responseSrcEndpoint = (0xFF & callBackResponse.getApsFrame().getSourceEndpoint());
			// A request destination endpoint of 0xFF matches a response from any source endpoint.
			if (requestDestEndpoint != responseSrcEndpoint && requestDestEndpoint != 0xFF) {
				return false;
			}
			int requestProfileId = request.getApsFrame().getProfileId();
			int responseProfileId = callBackResponse.getApsFrame().getProfileId();
			if (requestProfileId != responseProfileId) {
				return false;
			}
			// Here is published UnicastCommand
			// Response is received
			if (requestProfileId != 0 // ZDO profile
					&& callBackResponse.getSender() == 0){
					// interpan - check if needed
					int requestFrameControl = request.getMessageContents()[0];
					// Bit 0x08 of the ZCL frame control byte is compared. A response from sender 0
					// with the same bit value as the request is rejected.
					int responseFrameControl = callBackResponse.getMessageContents()[0];
				if ((requestFrameControl & 0x08) == (responseFrameControl & 0x08)) {
					return false;
				}
			}
			// Here Ember Response is received
			// Check - if sent request is with sequence
			if ((callBackResponse.getApsFrame().getOptions() & 0xffff8000) != 0) {// is set
				if (messages == null) { // no incoming messages for filtering
					if (responseProfileId == 0) {
						// ZDO (profile 0) responses match when the first payload byte is the same
						// and the response cluster id equals the request cluster id minus 32768,
						// as the code computes it.
						return (request.getMessageContents()[0] == callBackResponse.getMessageContents()[0])
								&& ((callBackResponse.getApsFrame().getClusterId() - request.getApsFrame().getClusterId()) == -32768);
					}
					return (new ZCLFrameImpl(request.getMessageContents())).getTransactionId()
							== (new ZCLFrameImpl(callBackResponse.getMessageContents())).getTransactionId();
				} else {
					// An empty array, a null first entry, or a first entry of another type falls
					// through to the final return false.
					if (messages.length > 0 && messages[0] != null) {
						if (messages[0] instanceof MessageCallbackResponse) {
							return ((MessageCallbackResponse) messages[0]).getApsFrame().getSequence() == callBackResponse.getApsFrame().getSequence() ;
						}
					}
				}				
			} else { // not set -> check
				// The same ZDO matching rule as above applies when the option bit is clear.
				if (responseProfileId == 0) {
					return (request.getMessageContents()[0] == callBackResponse.getMessageContents()[0])
							&& ((callBackResponse.getApsFrame().getClusterId() - request.getApsFrame().getClusterId()) == -32768);
				}
				ZCLFrame fRequest = new ZCLFrameImpl(request.getMessageContents());
				ZCLFrame fResponse = new ZCLFrameImpl(callBackResponse.getMessageContents());
				// A different transaction id falls through to return false.
				if (fRequest.getTransactionId() == fResponse.getTransactionId()) {
					// transactionId is OK
					int iResponseFrameType = fResponse.getFrameControl() & 0x03;
					// global frame type with Default Response command (0x0B)
					if (iResponseFrameType == 0 && fResponse.getCommandIdentifier() == 0x0B) {
						// message contains DefaultResponse!!!
						return true;
					}
					// The frame type is the low two bits of frame control. A default response is
					// accepted earlier even when its frame type differs from the request.
					if  ((request.getMessageContents()[0] & 0x03) != iResponseFrameType) { //check frame type
						return false;
					}
					if (!request.isValidResponseCommand(fResponse.getCommandIdentifier())) {
						log.warning("Sent request is not compatible with received response:" + "\nRequest - " + request
								+ "\nResponse - " + response, null);
						return false;
					}
					return true; // Transaction is OK and is compatible - so accept
				}
			}
		}
		// Any other response type, or a failed match, is rejected.
		return false;
	}

	/**
	 * Variant for broadcast and multicast requests. Any other request type never matches.
	 */
	public static boolean accepts(EZSPMessage ezpRequest, Message response) {
		if (response instanceof DeliveryCallbackResponse) { // DeliveryConfirmation
			DeliveryCallbackResponse status = (DeliveryCallbackResponse) response;
			if (ezpRequest instanceof BroadcastCommand) {
				if (((BroadcastCommand) ezpRequest).getMessageTag() == status.getMessageTag()) {
					return true;
				}
			} else if (ezpRequest instanceof MulticastCommand) {
				if (((MulticastCommand) ezpRequest).getMessageTag() == status.getMessageTag()) {
					return true;
				}
			}
		} else if (response instanceof MessageCallbackResponse) {
			if (ezpRequest instanceof BroadcastCommand) {
				MessageCallbackResponse callbackResponse = (MessageCallbackResponse) response;
				BroadcastCommand request = (BroadcastCommand) ezpRequest;

				int requestDestEndpoint = (0xFF & request.getApsFrame().getDestinationEndpoint());
				int responseSrcEndpoint = (0xFF & callbackResponse.getApsFrame().getSourceEndpoint());
				if (requestDestEndpoint != responseSrcEndpoint && requestDestEndpoint != 0xFF) {
					return false;
				}
				int requestProfileId = request.getApsFrame().getProfileId();
				int responseProfileId = callbackResponse.getApsFrame().getProfileId();
				if (requestProfileId != responseProfileId) {
					return false;
				}
				if (responseProfileId == 0) {
					// For ZDO broadcasts only the first payload byte is compared; the cluster id
					// is not checked here.
					return (request.getMessageContents()[0] == callbackResponse.getMessageContents()[0]);
				}
				return (new ZCLFrameImpl(request.getMessageContents())).getTransactionId()
						== (new ZCLFrameImpl(callbackResponse.getMessageContents())).getTransactionId();
			} else if (ezpRequest instanceof MulticastCommand) {
				MessageCallbackResponse callbackResponse = (MessageCallbackResponse) response;
				MulticastCommand request = (MulticastCommand) ezpRequest;

				int requestDestEndpoint = (0xFF & request.getApsFrame().getDestinationEndpoint());
				int responseSrcEndpoint = (0xFF & callbackResponse.getApsFrame().getSourceEndpoint());
				if (requestDestEndpoint != responseSrcEndpoint && requestDestEndpoint != 0xFF) {
					return false;
				}
				int requestProfileId = request.getApsFrame().getProfileId();
				int responseProfileId = callbackResponse.getApsFrame().getProfileId();
				if (requestProfileId != responseProfileId) {
					return false;
				}
				if (responseProfileId == 0) {
					return (request.getMessageContents()[0] == callbackResponse.getMessageContents()[0]);
				}
				return (new ZCLFrameImpl(request.getMessageContents())).getTransactionId()
						== (new ZCLFrameImpl(callbackResponse.getMessageContents())).getTransactionId();
			}
		}
		return false;
	}

	/**
	 * Post-increment returns the old value and wraps from 127 to -128. Concurrent callers can
	 * receive the same number.
	 */
	public static byte generateSeqNumber() {
		return sequenceNumber++;
	}

	/**
	 * Maps an EZSP frame id to a name for logging. Unknown ids are shown as hex.
	 */
	public static String getFrameIdStr(int frameId) {
		switch (frameId) {

			// Configuration Frames
			case 0x02:
				return "EZSP_FRAME_ID_ADD_ENDPOINT";
			case 0x2A:
				return "EZSP_FRAME_ID_CLEAR_BINDING_TABLE";
			case 0x52:
				return "EZSP_FRAME_ID_GET_CONFIGURATION_VALUE";
			case 0x53:
				return "EZSP_FRAME_ID_SET_CONFIGURATION_VALUE";
			case 0x55:
				return "EZSP_FRAME_ID_SET_POLICY";
			case 0x56:
				return "EZSP_FRAME_ID_GET_POLICY";
			case 0x68:
				return "EZSP_FRAME_ID_SET_INITIAL_SECURITY_STATE";
			case 0x69:
				return "EZSP_FRAME_ID_GET_INITIAL_SECURITY_STATE";
			case 0x10:
				return "EZSP_FRAME_ID_SET_CONCENTRATOR";

			// Utilities Frames
			case 0x05:
				return "EZSP_FRAME_ID_NOP";
			case 0x0B:
				return "EZSP_FRAME_ID_GET_MFG_TOKEN";
			case 0xAA:
				return "EZSP_FRAME_ID_GET_VALUE";
			case 0xAB:
				return "EZSP_FRAME_ID_SET_VALUE";
			case 0x00:
				return "EZSP_FRAME_ID_VERSION";

			// Messages sending Frames
			case 0x9A:
				return "EZSP_FRAME_ID_SET_RADIO_CHANNEL";
			case 0x99:
				return "EZSP_FRAME_ID_SET_RADIO_POWER";
			case 0x96:
				return "EZSP_FRAME_ID_SEND_RAW_MESSAGE";
			case 0x98:
				return "EZSP_FRAME_ID_RAW_TRANSMIT_COMPLETE_HANDLE";

			// Security Frames
			case 0x73:
				return "EZSP_FRAME_ID_BROADCAST_NEXT_NWK_KEY";
			case 0x74:
				return "EZSP_FRAME_ID_BROADCAST_NEXT_NWK_KEY_SWITCH";
			case 0x6A:
				return "EZSP_FRAME_ID_GET_KEY";

			// Network, routing and binding Frames
			case 0x5E:
				return "EZSP_FRAME_ID_ADDRESS_TABLE_REMOTE_EUI64";
			case 0x5F:
				return "EZSP_FRAME_ID_ADDRESS_TABLE_REMOTE_NODEID";
			case 0x26:
				return "EZSP_FRAME_ID_GET_EUI64";
			case 0x28:
				return "EZSP_FRAME_ID_GET_NETWORK_PARAMETERS";
			case 0x60:
				return "EZSP_FRAME_ID_LOOKUP_NODEID_BY_EUI64";
			case 0x18:
				return "EZSP_FRAME_ID_NETWORK_STATE";

			// Network management and end device binding management Frames
			case 0x23:
				return "EZSP_FRAME_ID_CHILD_JOIN_HANDLER";
			case 0x1B:
				return "EZSP_FRAME_ID_NETWORK_FOUND_HANDLER";
			case 0x1C:
				return "EZSP_FRAME_ID_SCAN_COMPLETE_HANDLER";
			case 0x19:
				return "EZSP_FRAME_ID_STACK_STATUS_HANDLER";
			case 0x1E:
				return "EZSP_FRAME_ID_FORM_NETWORK";
			case 0x1A:
				return "EZSP_FRAME_ID_START_SCAN";
			case 0x17:
				return "EZSP_FRAME_ID_NETWORK_INIT";
			case 0x24:
				return "EZSP_FRAME_ID_TRUST_CENTER_JOIN_HANDLER";

			// Generic Messages Frames
			case 0x43:
				return "EZSP_FRAME_ID_POLL_COMPLETE_HANDLER";
			case 0x42:
				return "EZSP_FRAME_ID_POLL_FOR_DATA";

			// Bootloader frames
			case 0x8F:
				return "EZSP_FRAME_ID_LAUNCH_BOOTLOADER";
			case 0x90:
				return "EZSP_FRAME_ID_SEND_BOOTLOADER_MSG";
			case 0x93:
				return "EZSP_FRAME_ID_BOOTLOADER_COMPLETE_HANDLER";
			case 0x91:
				return "EZSP_FRAME_ID_GET_BOOTLOADER_VERSION";
			case 0x92:
				return "EZSP_FRAME_ID_BOOTLOADER_MESSAGE_HANDLER";

			default:
				return "0x" + ByteUtils.toHexString(frameId);
		}
	}

	/**
	 * Unknown policy ids are shown as a two-digit hex suffix.
	 */
	public static String getPolicyName(byte policyId) {
		switch (policyId) {
			case (byte) 0x00:
				return "EZSP_TRUST_CENTER_POLICY";
			case (byte) 0x01:
				return "EZSP_BINDING_MODIFICATION_POLICY";
			case (byte) 0x02:
				return "EZSP_UNICAST_REPLIES_POLICY";
			case (byte) 0x03:
				return "EZSP_POLL_HANDLER_POLICY";
			case (byte) 0x04:
				return "EZSP_MESSAGE_CONTENTS_IN_CALLBACK_POLICY";
			case (byte) 0x05:
				return "EZSP_TC_KEY_REQUEST_POLICY";
			case (byte) 0x06:
				return "EZSP_APP_KEY_REQUEST_POLICY";
			case (byte) 0x07:
				return "EZSP_PACKET_VALIDATE_LIBRARY_POLICY";
			case (byte) 0x08:
				return "EZSP_ZLL_POLICY";
			default:
				return "UNKNOWN_POLICY_" + ByteUtils.toHexString(policyId, 2, true);
		}
	}

	/**
	 * Unknown config ids are shown as a two-digit hex suffix.
	 */
	public static String getConfigName(byte configId) {
		switch (configId) {
			case (byte) 0x01:
				return "EZSP_CONFIG_PACKET_BUFFER_COUNT";
			case (byte) 0x02:
				return "EZSP_CONFIG_NEIGHBOR_TABLE_SIZE";
			case (byte) 0x03:
				return "EZSP_CONFIG_APS_UNICAST_MESSAGE_COUNT";
			case (byte) 0x04:
				return "EZSP_CONFIG_BINDING_TABLE_SIZE";
			case (byte) 0x05:
				return "EZSP_CONFIG_ADDRESS_TABLE_SIZE";
			case (byte) 0x10:
				return "EZSP_CONFIG_MAX_HOPS";
			case (byte) 0x11:
				return "EZSP_CONFIG_MAX_END_DEVICE_CHILDREN";
			case (byte) 0x12:
				return "EZSP_CONFIG_INDIRECT_TRANSMISSION_TIMEOUT";
			case (byte) 0x13:
				return "EZSP_CONFIG_END_DEVICE_POLL_TIMEOUT";
			case (byte) 0x17:
				return "EZSP_CONFIG_TX_POWER_MODE";
			case (byte) 0x19:
				return "EZSP_CONFIG_TRUST_CENTER_ADDRESS_CACHE_SIZE";
			case (byte) 0x1A:
				return "EZSP_CONFIG_SOURCE_ROUTE_TABLE_SIZE";
			case (byte) 0x1E:
				return "EZSP_CONFIG_KEY_TABLE_SIZE";
			case (byte) 0x0C:
				return "EZSP_CONFIG_ID_STACK_PROFILE";
			case (byte) 0x1B:
				return "EZSP_CONFIG_END_DEVICE_POLL_TIMEOUT_SHIFT";
			case (byte) 0x2A:
				return "EZSP_CONFIG_APPLICATION_ZDO_FLAGS";
			case (byte) 0x2D:
				return "EZSP_CONFIG_SUPPORTED_NETWORKS";
			default:
				return "UNKNOWN_CONFIG_" + ByteUtils.toHexString(configId, 2, true);
		}
	}
}
