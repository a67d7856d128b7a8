package com.zalnoren.mbs.services.zigbee.telegesis;

import com.zalnoren.mbs.impl.services.zigbee.telegesis.TelegesisAcknowledgement;
import com.zalnoren.mbs.impl.services.zigbee.telegesis.TelegesisDeviceConfiguration;
import com.zalnoren.mbs.impl.services.zigbee.telegesis.TelegesisInterpanCommand;
import com.zalnoren.mbs.impl.services.zigbee.telegesis.TelegesisInterpanMessage;
import com.zalnoren.mbs.impl.services.zigbee.telegesis.TelegesisRXMessage;
import com.zalnoren.mbs.impl.services.zigbee.telegesis.TelegesisUCASTMessage;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.util.ref.Log;

/**
 * <p>
 * Utility methods for the Telegesis API.
 *
 */
public final class TelegesisUtils {

    private TelegesisUtils() {
        // utility class; should not be instantiated
    }

    /**
     * Hex character to int converter.
     *
     * @param hexedValue
     * @return
     */
    public static final int hexCharToValue(final byte hexedValue) {
        // Only uppercase hex digits are accepted; a lowercase 'a' to 'f' throws
        // IllegalArgumentException.
        if (hexedValue >= '0' && hexedValue <= '9') {
            return (hexedValue - '0');
        }
        if (hexedValue >= 'A' && hexedValue <= 'F') {
            return (hexedValue - 'A' + 10);
        }
        throw new IllegalArgumentException("Not a number: " + hexedValue);
    }

    /**
     * Control characters below 32 are shown as a bracketed hex code so that raw module output
     * stays readable in a log line; CR and LF get names since they end Telegesis lines.
     */
    private static String toDebugChar(final int charCode) {
        if (charCode == '\r') {
            return "<CR>";
        }
        if (charCode == '\n') {
            return "<LF>";
        }
        if (charCode < 32) {
            return "<" + ByteUtils.toHexString(charCode) + ">";
        }

        return Character.toString((char) charCode);
    }

    public static String bytesToDebugString(final byte[] bytes, final int offset, final int length) {
        final StringBuilder sb = new StringBuilder("[");

        // The end is clamped to the array length, so a length that runs past the end prints what
        // is there instead of throwing.
        int endIndex = Math.min(offset + length, bytes.length);
        for (int i = offset; i < endIndex; i++) {
            sb.append(toDebugChar(bytes[i] & 0xff));
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * Writes the specified value as Hex String into the specified buffer starting in the specified offset. If the value
     * is with smaller Hex representation than the prefixSize, prefixes the written value with '0's to reach the
     * prefixSize.
     *
     * @param value
     * @param prefixSize
     * @param data
     * @param offset
     * @return
     */
    public static int writeValueAsHexString(int value, final int prefixSize, final byte[] data, int offset) {
        // The value is rendered uppercase, for example 0x1a to "1A"; a negative value yields eight
        // digits from its two's complement form.
        final byte[] hexBytes = Integer.toHexString(value).toUpperCase().getBytes();

        // A value whose digits, or prefix padding, would end exactly at the end of the buffer is
        // accepted; anything longer is rejected.
        if (Math.max(hexBytes.length, prefixSize) + offset > data.length) {
            throw new IllegalArgumentException();
        }

        int j = 0;
        for (j = 0; j < prefixSize - hexBytes.length; j++) {
            data[offset++] = '0';
        }
        // j continues from the padding count, so at most prefixSize characters are written in
        // total; digits beyond prefixSize are dropped from the right.
        for (int k = 0; k < data.length && j < prefixSize; j++, k++) {
            data[offset++] = hexBytes[k];
        }
        return offset;
    }

    public static int writeAddressAsHexString(final byte[] arr, final byte[] data, int offset) {
        // Each address byte takes two hex characters, so the buffer needs arr.length * 2 free
        // bytes from offset.
        if (offset + arr.length * 2 > data.length) {
            throw new ArrayIndexOutOfBoundsException("Array cannot fit in the payload!");
        }
        for (int k = 0; k < arr.length; k++) {
            // The high nibble is masked but not shifted, so the first character written is the
            // first character of the hex form of (b & 0xF0), for example 0xA5 gives "A0" and
            // writes 'A'.
            data[offset++] = (byte) ByteUtils.toHexString(arr[k] & 0xF0).toUpperCase().toCharArray()[0];
            data[offset++] = (byte) ByteUtils.toHexString(arr[k] & 0x0F).toUpperCase().toCharArray()[0];
        }

        return offset;
    }

    /**
     * Transforms the int into a hex string. If the converted string is shorter then the minimal length, prefixes the
     * string with '0',
     *
     * @param val
     * @param chars
     * @return
     */
    public static String toHexString(final int val, final int chars) {
        String hexRepresentation = Integer.toHexString(val).toUpperCase();
        StringBuilder result = new StringBuilder();
        // No truncation happens: a value with more digits than chars is returned at full length.
        for (int i = 0; i < chars - hexRepresentation.length(); i++) {
            result.append('0');
        }
        result.append(hexRepresentation);
        return result.toString();
    }

    /**
     * Transform Hex value to a decimal value.
     *
     * @param data
     * @param length
     * @param offset
     * @return value
     */
    public static int readValueFromHexString(final byte[] data, final int length, final int offset) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            // Characters are read from the last to the first, each shifted 4 bits further left, so
            // "1A2" with length 3 gives 0x1A2 = 418; more than 8 characters overflow the int.
            result |= hexCharToValue(data[offset + length - i - 1]) << (i * 4);
        }
        return result;
    }

    /**
     * Whether the specified byte array contains the final byte sequence (&lt;CR>, &lt;LF> or backspace).
     *
     * @param frameData
     * @return
     */
    public static boolean containsCRBSLF(final byte[] frameData) {
        for (int i = 0; i < frameData.length; i++) {
            if (frameData[i] == '\r' || frameData[i] == '\b' || frameData[i] == '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the specified request and response recipients are different, false otherwise.
     *
     * @param request
     * @param response
     * @return
     */
    private static boolean hasDifferentAddresses(final TelegesisUCASTMessage request, final TelegesisRXMessage response) {
        // The 16-bit network address is compared when both sides have one; the IEEE address is
        // used only otherwise, and with neither pair present the addresses count as equal.
        if (response.getNetworkAddress() != null && request.getNetworkAddress() != null) {
            return !ByteUtils.match(response.getNetworkAddress(), request.getNetworkAddress());
        } else if (response.getIEEEAddress() != null && request.getIEEEAddress() != null) {
            return !ByteUtils.match(response.getIEEEAddress(), request.getIEEEAddress());
        }
        return false;
    }

    /**
     * Whether the specified received message is an acknowledgement for the specified request message. If the received
     * message is not received yet, returns whether the specified received message can be applied later.
     *
     * @param request
     * @param message
     * @param log
     * @return
     */
    public static boolean accepts(final TelegesisMessage request, final Message message, final Log log) {
        if (message instanceof TelegesisRXMessage) {
            return rxAccept(request, (TelegesisRXMessage) message, log);
        } else if (message instanceof TelegesisAcknowledgement && request instanceof TelegesisUCASTMessage) {
            // Zigbee message
            final TelegesisAcknowledgement acknowledgement = (TelegesisAcknowledgement) message;
            final TelegesisUCASTMessage requestUCAST = (TelegesisUCASTMessage) request;

            // Acknowledgements match on destination endpoint and the first two network address
            // bytes; both address arrays must be non-null with at least two bytes.
            if (requestUCAST.getDestinationEndpoint() != acknowledgement.getEndpoint()) {
                return false;
            }

            final byte[] requestNetworkAddress = requestUCAST.getNetworkAddress();
            final byte[] responseNetworkAddress = acknowledgement.getNetworkAddress();

            return requestNetworkAddress[0] == responseNetworkAddress[0] && requestNetworkAddress[1] == responseNetworkAddress[1];
        } else if (message instanceof TelegesisInterpanMessage && request instanceof TelegesisInterpanCommand) {
            final byte[] dstAddressReq = ((TelegesisInterpanCommand) request).getDestinationAddress();
            final byte[] dstAddressRes = ((TelegesisInterpanMessage) message).getDestiantionAddress();

            // With equal lengths the prefix test is a full equality check of the two destination
            // addresses.
            return dstAddressReq != null && dstAddressRes != null && dstAddressReq.length == dstAddressRes.length
                    && packetStartsWith(dstAddressReq, dstAddressRes);
        }

        return false;
    }

    /**
     * Checks run in order: profile, endpoint, transaction id, then ZCL frame type, direction,
     * address and command; profile id 0 is treated as ZDP and matched by transaction id alone.
     */
    private static boolean rxAccept(final TelegesisMessage request, final TelegesisRXMessage response, final Log log) {
        if (request.getProfileId() != response.getProfileId()) {
            return false;
        }

        final int requestDestEndpoint = request.getDestinationEndpoint();
        // A request sent to endpoint 0xFF (broadcast endpoint) accepts a response from any source
        // endpoint.
        if (requestDestEndpoint != response.getSourceEndpoint() && requestDestEndpoint != 0xFF) {
            return false;
        }

        if (request.getProfileId() != 0) {
            /*
             * A response with a different transaction id is only accepted when its network address is filtered by the
             * device configuration.
             */
            if (response.getTransactionId() != request.getTransactionId() && !TelegesisDeviceConfiguration.isFiltered(response.getNetworkAddress())) {
                return false;
            }

            if (request.getFrame() instanceof ZCLFrame && response.getFrame() instanceof ZCLFrame) {
                ZCLFrame fRequest = (ZCLFrame) request.getFrame();
                ZCLFrame fResponse = (ZCLFrame) response.getFrame();

                if (fRequest != null && fResponse != null) {
                    // The low two frame control bits hold the ZCL frame type; 0 means a profile
                    // wide command.
                    final int iResponseFrameType = fResponse.getFrameControl() & 0x03;

                    /*
                     * The response is a profile wide command with command identifier 0x0B
                     */
                    if (iResponseFrameType == 0 && fResponse.getCommandIdentifier() == 0x0B) {
                        return true;
                    }

                    if ((fRequest.getFrameControl() & 0x03) != iResponseFrameType) {
                        return false;
                    }

                    // Bit 0x08 of the frame control is the ZCL direction bit.
                    int fcDirectionMaskRequest = fRequest.getFrameControl() & 0x08;
                    int fcDirectionMaskResponse = fResponse.getFrameControl() & 0x08;
                    /*
                     * If the response is received from the module itself, the direction of the response frame is not
                     * inverted.
                     */
                    if (ByteUtils.match(response.getNetworkAddress(), Constants._16_BIT_COORDINATOR_ADDRESS)) {
                        // A response reported from the coordinator address whose direction equals
                        // the request's is treated as an echo and rejected.
                        if (fcDirectionMaskRequest == fcDirectionMaskResponse) {
                            return false;
                        }
                    }

                    if (request instanceof TelegesisUCASTMessage) {
                        final TelegesisUCASTMessage ucastRequest = (TelegesisUCASTMessage) request;
                        if (hasDifferentAddresses(ucastRequest, response)) {
                            return false;
                        }

                        if (!ucastRequest.isValidResponseCommand(fResponse.getCommandIdentifier())) {
                            log.warning("" + "Sent request is not compatible with received response:\nRequest - " + request + "\nResponse - " + response, null);
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            /* ZDP message */
            return (response.getTransactionId() == request.getTransactionId());
        }

        return true;
    }

    /**
     * Converts hex string payload to binary array. Returns &lt;code&gt;null&lt;/code&gt; when &lt;code&gt;packet&lt;/code&gt;
     * is &lt;code&gt;null&lt;/code&gt;.
     *
     * @param packet
     * @return
     * @throws IllegalArgumentException
     */
    public static byte[] packetToByteArray(final byte[] packet) throws IllegalArgumentException {
        if (packet == null) {
            return null;
        }
        return packetToByteArray(packet, 0, packet.length);
    }

    /**
     * Converts a sub-array of the hex string payload starting at the specified index to binary array.
     *
     * @param packet
     * @param startIndex
     * @param length
     * @return
     * @throws IllegalArgumentException
     */
    public static byte[] packetToByteArray(final byte[] packet, final int startIndex, final int length) throws IllegalArgumentException {
        if (packet == null) {
            return null;
        }
        // startIndex may equal packet.length; with length of at least 1 the chunk is then empty
        // and an empty array is returned.
        if (startIndex > packet.length || startIndex < 0) {
            throw new IllegalArgumentException("Start index out of bounds.");
        }
        if (length < 1) {
            throw new IllegalArgumentException("Length argument takes a positive integer.");
        }

        // The length is clamped to the packet end, and the clamped span must be even, since two
        // hex characters form one byte.
        int endIndex = Math.min(packet.length, startIndex + length);
        if ((endIndex - startIndex) % 2 != 0) {
            throw new IllegalArgumentException("Packet chunk length is an odd number.");
        }

        final byte[] result = new byte[(endIndex - startIndex) / 2];

        int i;
        int j;
        for (i = startIndex, j = 0; i < endIndex; i += 2, j++) {
            // For example "3F" becomes 3 * 16 + 15 = 63.
            result[j] = (byte) (packetByte(packet[i]) * 16 + packetByte(packet[i + 1]));
        }

        return result;
    }

    public static int getPermitJoinTimeout(final Frame frame) {
        final ZDOFrame zdoFrame = (ZDOFrame) frame;
        final byte[] payload = zdoFrame.getPayloadData();
        // The first ZDO payload byte is read unsigned, giving a permit join duration from 0 to
        // 255; the frame must be a ZDOFrame with a non-empty payload.
        final int duration = 0xFF & payload[0];
        return duration;
    }

    private static int packetByte(final byte character) {
        if (!(character >= '0' && character <= '9' || character >= 'A' && character < 'G')) {
            throw new IllegalArgumentException("Packet contains values (" + (char) character + ") out of the ranges 0-9 and A-F.");
        }
        // Letters map to 10 to 15 by subtracting 'A' - 10; lowercase letters have already been
        // rejected.
        return character - (character >= 'A' ? 'A' - 10 : '0');
    }

    /**
     * Whether the specified packet starts with specified prefix.
     *
     * @param packet
     * @param prefix
     * @return
     */
    public static boolean packetStartsWith(final byte[] packet, final byte[] prefix) {
        // An empty prefix matches any packet.
        if (packet.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (packet[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

}
