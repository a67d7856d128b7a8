package com.zalnoren.mbs.services.zigbee.freescale;

import com.zalnoren.mbs.impl.services.zigbee.freescale.APSDEDataConfirm;
import com.zalnoren.mbs.impl.services.zigbee.freescale.APSDEDataIndication;
import com.zalnoren.mbs.impl.services.zigbee.freescale.APSDEDataRequest;
import com.zalnoren.mbs.impl.services.zigbee.freescale.ZDPMessage;
import com.zalnoren.mbs.services.zigbee.APSStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.NWKStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.util.ref.Log;

/**
 * Utility class for the Freescale Driver
 */
public final class FreescaleUtil {
	/** Constants for the Address Modes */
    public static final int ADDRESS_MODE_NO_ADDR_NO_EP = 0;
    public static final int ADDRESS_MODE_16_GROUP_ADDR_NO_EP = 1;
    public static final int ADDRESS_MODE_16_ADDR_EP = 2;
    public static final int ADDRESS_MODE_64_ADDR_EP = 3;

	private FreescaleUtil() { }

    /**
     * Retrieves the destination endpoint based on addressMode and addressing bytes offset
     * @param data      byte array of the sending APSDE-DATA.Request / received APSDE-DATA.Indication
     * @param offset    byte index of the addressing bytes
     * @param addressMode   the Address Mode used
     * @return    the destination endpoint (or source endpoint for indication)
     */
    public static int getEndpoint(byte[] data, int offset, int addressMode) {
        // Only the 16 and 64 bit address modes carry an endpoint; every other mode gives -1, which
        // matchEndpoints treats as matching anything.
        int endpoint = -1;
        switch (addressMode){
            case ADDRESS_MODE_16_ADDR_EP:
                // The endpoint follows the 2 byte short address.
                endpoint = data[offset + 2] & 0xFF;
                break;
            case ADDRESS_MODE_64_ADDR_EP:
                // The endpoint follows the 8 byte IEEE address.
                endpoint = data[offset + 8] & 0xFF;
                break;
        }
        return endpoint;
    }

    /**
     * Retrieves the destination address in big-endian format based on addressMode and addressing bytes offset
     * @param data      byte array of the sending APSDE-DATA.Request / received APSDE-DATA.Indication
     * @param offset    byte index of the addressing bytes
     * @param addressMode   the Address Mode used
     * @return    the destination address (or source address for indication) or null If the addressMode is not for address
     */
    public static byte[] getAddress(byte[] data, int offset, int addressMode) {
        // Returns null for no-address and unknown modes; callers treat a null address as matching
        // any address.
        byte[] address = null;
        switch (addressMode){
            case ADDRESS_MODE_16_GROUP_ADDR_NO_EP:
            case ADDRESS_MODE_16_ADDR_EP:
                address = new byte[2];
                // The bytes are reversed while copying, turning the little-endian frame order into
                // big-endian.
                ByteUtils.invert(data, offset, address, 0, 2);
                break;
            case ADDRESS_MODE_64_ADDR_EP:
                address = new byte[8];
                ByteUtils.invert(data, offset, address, 0, 8);
                break;
        }
        return address;
    }

    /**
     * Retrieve the total number of the addressing bytes based on addressMode (including endpoint)
     * @param addressMode   the Address Mode used
     * @return    the total number of the addressing bytes
     */
    public static int getTotalAddressingBytes(int addressMode) {
        // Counts the address bytes plus the endpoint byte, so 16 bit with endpoint is 2 + 1 = 3
        // and 64 bit is 8 + 1 = 9. Unknown modes give 0 so no bytes are skipped.
        int bytes = 0;
        switch(addressMode){
            case ADDRESS_MODE_16_GROUP_ADDR_NO_EP:
                bytes = 2;
                break;
            case ADDRESS_MODE_16_ADDR_EP:
                bytes = 3;
                break;
            case ADDRESS_MODE_64_ADDR_EP:
                bytes = 9;
                break;
        }
        return bytes;
    }

    public static String toStringAPSDAddressMode(int addressMode) {
        switch(addressMode){
            case ADDRESS_MODE_NO_ADDR_NO_EP:
                return "ADDRESS_MODE_NO_ADDRESS_NO_ENDPOINT";
            case ADDRESS_MODE_16_GROUP_ADDR_NO_EP:
                return "ADDRESS_MODE_16_BIT_GROUP_ADDRESS_NO_ENDPOINT";
            case ADDRESS_MODE_16_ADDR_EP:
                return "ADDRESS_MODE_16_BIT_ADDRESS_ENDPOINT";
            case ADDRESS_MODE_64_ADDR_EP:
                return "ADDRESS_MODE_64_BIT_ADDRESS_ENDPOINT";
            default:
                return "ADDRESS_MODE_UNKNOWN (" + addressMode +")";
        }
    }

    public static String toStringAPSDStatus(int status) {
        // APS statuses are 0, 0xA0 to 0xAF and 0xB0; NWK statuses are 0xC1 to 0xD3. Any other
        // value is shown as raw hex.
        if (status == 0 || status == 0xB0 || (status >= 0xA0 && status <= 0xAF)) {
            return APSStatusEnumeration.getString(status);
        }
        if ((status >= 0xC1 && status <= 0xCF) || (status >= 0xD0 && status <= 0xD3)) {
            return NWKStatusEnumeration.getString(status);
        } else {
            return "0x" + Integer.toHexString(status);
        }

    }

    /**
     * Determines if the received Message matches the specified request.
     * @param request the ZDP message to check
     * @param message the received message
     * @return true if the received Message matches the specified request
     *         or false, otherwise
     */
    public static boolean accepts(ZDPMessage request, Message message) {
        if (!(message instanceof ZDPMessage)) {
            return false;
        }
        ZDPMessage response = (ZDPMessage) message;
        // A response normally has the request operation code plus 0x80. The pair 0x36 and 0xF9 is
        // the single exception to that rule.
        if (request.getOperationCode() + 0x80 == response.getOperationCode()
          ||(request.getOperationCode() == 0x36  //special request/response operation code pair
            && response.getOperationCode() == 0xF9)
        ) {
            byte[] requestNWK = request.getNetworkAddress();
            byte[] responseNWK = response.getNetworkAddress();
            byte[] requestIEEE = request.getIEEEAddress();
            byte[] responseIEEE = response.getIEEEAddress();

            //missing or broadcast network addresses match; otherwise network and ieee addresses are compared
            if (requestNWK == null
              || ByteUtils.match(requestNWK, Constants._16_BIT_BROADCAST_ADDRESS)
                    || ByteUtils.match(requestNWK, Constants._16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE)
                || responseNWK == null
                || (ByteUtils.match(requestNWK, responseNWK)
                  && (requestIEEE == null
                    || responseIEEE == null
                    || ByteUtils.match(requestIEEE, responseIEEE)))) {
                return true;
            }
        }
        //special condition
        if (request.getGroupCode() == 0xA2
         && request.getOperationCode() == 0x38
         && response.getGroupCode() == 0xA2
         && response.getOperationCode() == 0x38) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the received APSDE-Data.confirm or APSDE-Data.indication matches the specified request.
     * <p>
     * The matching of number of fields in the request and response is being check.
     * This includes the following fields:
     * <ul>
     *  <li>srcEndpoint
     *  <li>destEndpoint
     *  <li>destAddresseing
     * </ul>
     * Note that each source or destination addressing field is checked for matching only
     * if both the request and response have adressing set. For example, two messages
     * with the following source addressing: <i>srcAddresing</i> and <i>null</i> will
     * be considered as matching.
     * <p>
     *
     * @param request   the APSDE-Data.request to check
     * @param message    the APSDE-Data.confirm or APSDE-Data.indication message
     * @param log       the log used to report incompatible responses
     * @return true if the received Message matches the specified request
     *         or false, otherwise
     */
    public static boolean accepts(APSDEDataRequest request, Message message, Log log) {
        // A confirm is checked on its endpoints and destination address only; there is no
        // transaction id check for it.
        if(message instanceof APSDEDataConfirm){
            APSDEDataConfirm confirm = (APSDEDataConfirm) message;

            // Check address mode
            int destAddressMode = confirm.getDestinationAddressMode();
            // Get only this address that is needed (NWK or IEEE) and pass it for matching
            byte[] responseDestNWKAddress = null;
            byte[] responseDestIEEEAddress = null;
            // Only the field for the reported address mode is filled, so the other address
            // comparison passes on null.
            if (destAddressMode == ADDRESS_MODE_16_ADDR_EP) {
                responseDestNWKAddress = confirm.getDestinationAddress();
            } else if (destAddressMode == ADDRESS_MODE_64_ADDR_EP) {
                responseDestIEEEAddress = confirm.getDestinationAddress();
            }

            //each check is a condition. If some of them fails then false is returned
            return
                    matchEndpoints(request.getSourceEndpoint(), confirm.getSourceEndpoint()) &&
                    matchEndpoints(request.getDestinationEndpoint(), confirm.getDestinationEndpoint()) &&

                    ((request.getDestinationNetworkAddress() == null)  || (responseDestNWKAddress == null)
                              || ByteUtils.match(request.getDestinationNetworkAddress(), responseDestNWKAddress)) &&

                    ((request.getDestinationIEEEAddress() == null)  || (responseDestIEEEAddress == null)
                              || ByteUtils.match(request.getDestinationIEEEAddress(), responseDestIEEEAddress))
                    ;
        }

        if (message instanceof APSDEDataIndication) {
            APSDEDataIndication indication = (APSDEDataIndication) message;

            // Check address mode
            int srcAddressMode = indication.getSourceAddressMode();
            // Get only this address that is needed (NWK or IEEE) and pass it for matching
            byte[] responseSrcNWKAddress = null;
            byte[] responseSrcIEEEAddress = null;
            if (srcAddressMode == ADDRESS_MODE_16_ADDR_EP) {
                responseSrcNWKAddress = indication.getSourceAddress();
            } else if (srcAddressMode == ADDRESS_MODE_64_ADDR_EP) {
                responseSrcIEEEAddress = indication.getSourceAddress();
            }

            //first check Profile ID and Transaction ID
            if (request.getProfileId() != 0) {
                // Byte 0 of the payload is the ZCL frame control; bit 0x08 is its direction bit.
                int requestFC = request.getDataPayload()[0];
                int responseFC = indication.getApsduData()[0];    //in indication ZCL Payload is the whole ZCL Frame (with FrameControl, TransID, CmdID byte...)
                                        // Skip send status message from the Coordinator
                if(  ByteUtils.match(responseSrcNWKAddress, Constants._16_BIT_COORDINATOR_ADDRESS) && ((requestFC & 0x08) == (responseFC & 0x08)) )
                    return false;

                // The transaction id has to match first. Endpoint -1 and null addresses act as
                // wildcards, and the request's destination is compared with the indication's
                // source.
                if(request.getTransactionId() == indication.getTransactionId() &&
                        //now check endpoints
                       matchEndpoints(request.getDestinationEndpoint(), indication.getSourceEndpoint()) &&
                        //and then the addressing
                       matchAddresses(responseSrcNWKAddress, request.getDestinationNetworkAddress()) &&
                       matchAddresses(responseSrcIEEEAddress, request.getDestinationIEEEAddress())
                        )
                {
                    // additional check for ZCL - default response can be received if device return error for the request
                    ZCLFrame fRequest = new ZCLFrameImpl(request.getDataPayload());
                    ZCLFrame fResponse = new ZCLFrameImpl(indication.getApsduData());
                    if(fRequest.getTransactionId() == fResponse.getTransactionId()) {
                        int iResponseFrameType = fResponse.getFrameControl() & 0x3;    //frame type bits
                        // A Default Response (general frame type 0, command 0x0B) is accepted
                        // whatever the request command, since a device may answer an error this
                        // way.
                        if(iResponseFrameType == 0                            //This is general command
                                && fResponse.getCommandIdentifier() == 0x0B)  //This is Default Response command
                            return true;
                        else {
                            // Frame type differs, for example a general request answered with a
                            // cluster-specific frame.
                            if((fRequest.getFrameControl() & 0x3) != iResponseFrameType)   //If the frame types differs - failure
                                return false;
                            if(!request.isValidResponseCommand(fResponse.getCommandIdentifier())) {
                                //If the command is not in the list of valid responses for the request -
                                log.warning( "Sent request is not compatible with received response:"
                                        + "\nRequest - " + request
                                        + "\nResponse - " + message, null);
                               return false;
                            }
                            else
                                return true;
                        }
                    }
                }

            }
        }
        return false;
    }

    //if any of the endpoints is -1 it will matched
    //both are integers this will work
    private static boolean matchEndpoints(int src, int dest)
    {
        // -1 means unknown or not present and acts as a wildcard.
        return src == -1 || dest == -1 || src == dest;
    }

    //if any of the adresses are null they will be matched!!!
    private static boolean matchAddresses(byte[] src, byte[] dest)
    {
        // A null on either side is a wildcard, so two missing addresses also match.
        return src == null || dest == null || ByteUtils.match(src, dest);
    }

}
