package com.zalnoren.mbs.services.zigbee.ti;

import com.zalnoren.mbs.impl.services.zigbee.ti.AFDataConfirm;
import com.zalnoren.mbs.impl.services.zigbee.ti.AFDataRequestExt;
import com.zalnoren.mbs.impl.services.zigbee.ti.AFIncomingMessage;
import com.zalnoren.mbs.impl.services.zigbee.ti.ZDORequest;
import com.zalnoren.mbs.impl.services.zigbee.ti.ZDOResponse;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;

/*
 * Utility methods related to TI messages.
 *
 */
public final class TIUtils {
		
	private TIUtils() {

	}
	
	/**
	 * The address is byte-reversed into little-endian order ahead of the frame, e.g. {0x12, 0x34}
	 * becomes 0x34 0x12.
	 */
	public static byte[] addNetworkAddress(byte[] networkAddress, byte[] frameData) {
		byte[] result = new byte[ networkAddress.length + frameData.length ];
        ByteUtils.invert( networkAddress, 0, result, 0, networkAddress.length );
        System.arraycopy( frameData, 0, result, networkAddress.length, frameData.length );
        return result;
	}
	
	public static String tiMessageTypeToString(int type) {
        switch (type) {
        case TIConstants.TYPE_POLL:
            return "POLL";
        case TIConstants.TYPE_SRSP:
            return "SRSP";
        case TIConstants.TYPE_AREQ:
            return "AREQ";
        case TIConstants.TYPE_SREQ:
            return "SREQ";
        default:
            return "UNKNOWN";
        }
    }
    
    public static String tiMessageSubsystemToString(int subsystem) {
        switch (subsystem) {
        case TIConstants.SUBSYSTEM_AF:
            return "AF";
        case TIConstants.SUBSYSTEM_APP:
            return "APP";
        case TIConstants.SUBSYSTEM_APP_CONFIG:
            return "APP_CONFIG";
        case TIConstants.SUBSYSTEM_DEBUG:
            return "DEBUG";
        case TIConstants.SUBSYSTEM_MAC:
            return "MAC";
        case TIConstants.SUBSYSTEM_NWK:
            return "NWK";
        case TIConstants.SUBSYSTEM_SAPI:
            return "SAPI";
        case TIConstants.SUBSYSTEM_SYS:
            return "SYS";
        case TIConstants.SUBSYSTEM_UTIL:
            return "UTIL";
        case TIConstants.SUBSYSTEM_ZDO:
            return "ZDO";
        default:
            return "UNKNOWN";
        }
    }
	/**
	 * Checks if the specified response matches the specified request.
	 * 
	 * @param request
	 *            the request
	 * @param message
	 *            the response
	 * @param log
	 *            the log used for warnings
	 * @return true if the response corresponds to the request.
	 */
	public static boolean accepts(AFDataRequestExt request, Message message, Log log) {
		
		if(message instanceof AFDataConfirm) {
			AFDataConfirm status = (AFDataConfirm) message;
		    return request.getTransactionId() == status.getTransactionId();
		}
		else if (message instanceof AFIncomingMessage) {
			AFIncomingMessage response = (AFIncomingMessage) message;
			
			// check endpoints
			int requestDestEndpoint = request.getDestinationEndpoint();
		    int responseSrcEndpoint = response.getSourceEndpoint();

		    // Endpoint 255 in the request matches a reply from any source endpoint.
		    if (requestDestEndpoint != responseSrcEndpoint && requestDestEndpoint != 255) {
		        return false;
		    }
		    
			// Endpoint 0 is the ZDO endpoint, so such replies never match a ZCL request here.
			if(response.getSourceEndpoint() == 0 || request.getSourceEndpoint() == 0) return false;
			
			ZCLFrame responseFrame = (ZCLFrame) response.getFrame();
			ZCLFrame requestFrame = (ZCLFrame) request.getFrame();
			
			// check transactionId
			if (requestFrame.getTransactionId() == responseFrame.getTransactionId()) {
				
				// the two low bits of the frame control hold the frame type
				int iResponseFrameType = responseFrame.getFrameControl() & 3;
				
				// a profile wide default response (command 11) is always accepted
				if( iResponseFrameType == 0
						  && responseFrame.getCommandIdentifier() == 11 ) {
					return true;
				}
				
				int iRequestFrameType = requestFrame.getFrameControl() & 3;
				// check frame type
				if( iRequestFrameType != iResponseFrameType ) {
					return false;
				}
				// check if the received response is the one we are waiting for
				else if ( !request.isValidResponseCommand( responseFrame.getCommandIdentifier() ) ) {
					log.warning("Sent request is not compatible with received response:\nRequest - " + request + "\nResponse - " + response, null);
					return false;
				}

				return true;
				
			}
		}

		return false;
	}
	
	/**
	 * Checks if the specified response matches the specified request.
	 * 
	 * @param request
	 *            the request
	 * @param message
	 *            the response
	 * @return true if the response corresponds to the request.
	 */
	public static boolean accepts(ZDORequest request, Message message) {
		if(message instanceof ZDOResponse) {
			ZDOResponse response = (ZDOResponse) message;
			
			// check zdp command
		    if ( (request.getId() | 0x80) != response.getId() ) {
		        return false;
		    } 
			
			return // checking the network address of the station
				ByteUtils.match(request.getNetworkAddress(), response.getNetworkAddress())
				// or a broadcast address
				|| ByteUtils.match(request.getNetworkAddress(), Constants._16_BIT_BROADCAST_ADDRESS)
				|| ByteUtils.match(request.getNetworkAddress(), Constants._16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE)
				// for special record request with cluster '0' the network address could be unknown
				|| ((request.getNetworkAddress() == null) && (request.getClusterId() == 0));
		}
		return false;
	}
	
	public static void extractAddress(byte[] address, byte[] data) {
		System.arraycopy(data, 0, address, 0, address.length);
	}
	
	/**
	 * This method converts a hexadecimal string which represents a sequence of bytes to
	 * an array of bytes with a specified size.
	 * 
	 * @param src the source string
	 * @param byteNum the number of bytes in resulting byte array
	 * @return the corresponding byte array
	 */
	public static byte[] String2ByteArray(String src, int byteNum)
	{
		if (null == src || 1 > byteNum)
		{
			return null;
		}
		
		int skip = 0, offset = 0;
		// When the string has at least twice byteNum characters, only its first byteNum pairs are
		// read and the rest is ignored.
		if (src.length() / 2 >= byteNum)
		{	// no need of padding the bytes
			skip = 0;
			offset = 0;
		}
		else
		{	// leading bytes stay zero; an odd leading character forms a byte of its own
			// For a shorter string the bytes are right-aligned, e.g. "ABC" with byteNum 3 gives
			// 0x00 0x0A 0xBC.
			offset = byteNum - (src.length() / 2);
			skip = src.length() % 2;
		}

		byte[] bytes = new byte[byteNum];
		// start with zeroed bytes
		for (int i = 0; i < byteNum; i++)
		{
			bytes[i] = 0;
		}
		
		if (skip != 0)
		{
			// Integer.valueOf throws NumberFormatException on characters that are not hexadecimal.
			bytes[offset - 1] = Integer.valueOf(src.substring(0, 1), 16).byteValue();
		}
		
		// each following pair of characters forms one byte
		for (int i = offset; i < byteNum; i++)
		{
			bytes[i] = Integer.valueOf(src.substring(skip, skip + 2), 16).byteValue();
			skip += 2;
		}
		
		return bytes;
	}

	public static String statusToString(int status) {
		return status == TIConstants.SUCCESS_STANDARD ? "SUCCESS" : "FAILURE";
	}

}
