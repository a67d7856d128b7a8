/*
 * Builds ZigBee device-object request payloads for discovery, binding and device replacement, and
 * parses the matching response payloads into response objects. Request builders fill a byte array
 * of fixed or derived size; addresses go through ByteUtils.invert and 16-bit values through
 * ByteUtils._16BitsToLittleEndian. Each parser reads an unsigned status byte at index 0, builds
 * the response object, and most fill in the body only when status is 0. List lengths read from the
 * payload are clamped by availableCount, so a count byte larger than the remaining bytes yields a
 * shorter list. One shared instance comes from getInstance and keeps no per-call state.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ActiveEndpointResponse;
import com.zalnoren.mbs.services.zigbee.zdo.AddressResponse;
import com.zalnoren.mbs.services.zigbee.zdo.BaseResponse;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.DeviceAndServiceDiscoveryServices;
import com.zalnoren.mbs.services.zigbee.zdo.MatchDescriptionResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptorResponse;

/**
 * Implementation of the <code>DeviceAndServiceDiscoveryServices</code>
 * interface.
 */
public class DeviceAndServiceDiscoveryServicesImpl implements
        DeviceAndServiceDiscoveryServices {

    /**
     * Created lazily and only assigned inside the synchronized getInstance, so concurrent first
     * calls still produce a single object.
     */
    private static DeviceAndServiceDiscoveryServices instance = null;

    /**
     * Private constructor for this singleton.
     */
    private DeviceAndServiceDiscoveryServicesImpl() {
        // Private constructor.
    }

    /**
     * Gets an instance of the <code>DeviceAndServiceDiscoveryServices</code>.
     * 
     * @return an instance of the <code>DeviceAndServiceDiscoveryServices</code>
     */
    public static synchronized DeviceAndServiceDiscoveryServices getInstance() {
        if (instance == null) {
            instance = new DeviceAndServiceDiscoveryServicesImpl();
        }
        return instance;
    }

    /**
     * Gives how many whole items of itemSize bytes the payload holds from offset, capped at the
     * declared count and never negative. For example, a 7-byte payload with offset 4, count 5 and
     * itemSize 1 gives min(5, 3) = 3, and an offset past the end gives 0.
     */
    private static int availableCount(byte[] payload, int offset, int count,
            int itemSize) {
        int available = Math.max(0, (payload.length - offset) / itemSize);
        return Math.min(count, available);
    }

    /**
     * The request body is just the target network address passed through ByteUtils.invert; the
     * complex, node, power and user descriptor requests use the same one-line form.
     */
    public byte[] getActiveEndpointsRequestPayload(byte[] networkAddress) {
        return ByteUtils.invert(networkAddress);
    }

    public byte[] getComplexDescriptionRequestPayload(byte[] networkAddress) {
        return ByteUtils.invert(networkAddress);
    }

    public byte[] getIEEEAddressRequestPayload(byte[] nwkAddress,
            boolean isExtendedRequestType, int startIndex) {
        // ZDO command data: [NWKAddress:2][RequestType][StartIndex]
        byte[] ieeeAddrReqPayload = new byte[4];
        ByteUtils.invert(nwkAddress, 0, ieeeAddrReqPayload, 0, 2);
        // Byte 2 is 1 when isExtendedRequestType is set and 0 otherwise.
        if (isExtendedRequestType) {
            ieeeAddrReqPayload[2] = 0x01;
        } else {
            ieeeAddrReqPayload[2] = 0x00;
        }
        // The cast keeps only the low 8 bits, so a startIndex of 256 is sent as 0.
        ieeeAddrReqPayload[3] = (byte) startIndex;
        return ieeeAddrReqPayload;
    }

    public byte[] getMatchDescriptionRequestPayload(byte[] networkAddress,
            int profileId, int[] inClusterList, int[] outClusterList) {
        // The size is the address length, plus 2 for the profile, plus 1 count byte and 2 bytes
        // per input cluster, plus 1 count byte and 2 bytes per output cluster; a 2-byte address
        // with one input and two output clusters gives 2+2+1+2+1+4 = 12.
        final int offset = networkAddress.length + 2 + 1 + inClusterList.length * 2 + 1
                + 2 * outClusterList.length;
        byte[] bytes = new byte[offset];
        // The address fills bytes 0-1, the profile ID bytes 2-3 and the input count byte 4, so the
        // input list starts at offset 5.
        ByteUtils.invert(networkAddress, 0, bytes, 0, 2);
        ByteUtils._16BitsToLittleEndian(profileId, bytes, 2);
        bytes[4] = (byte) inClusterList.length;

        int off = 5;
        for (int i = 0; i < inClusterList.length; i++) {
            ByteUtils._16BitsToLittleEndian(inClusterList[i], bytes, off);
            off += 2;
        }

        // The output count comes right after the last input cluster; with one input cluster it is
        // byte 7 and the output list starts at 8.
        bytes[off] = (byte) outClusterList.length;
        ++off;
        for (int i = 0; i < outClusterList.length; i++) {
            ByteUtils._16BitsToLittleEndian(outClusterList[i], bytes, off);
            off += 2;
        }

        return bytes;
    }

    public byte[] getNWKAddressRequestPayload(byte[] IEEEAddress,
            boolean isExtendedRequestType, int startIndex) {
        byte[] bytes = new byte[10];
        // ZDO command data: [IEEEAddress:8][RequestType][StartIndex]
        ByteUtils.invert(IEEEAddress, 0, bytes, 0, 8);
        // Same request-type and one-byte start-index encoding as the IEEE address request, here at
        // bytes 8 and 9 after the 8-byte IEEE address.
        if (isExtendedRequestType) {
            bytes[8] = 0x01;
        } else {
            bytes[8] = 0x00;
        }
        bytes[9] = (byte) startIndex;

        return bytes;
    }

    public byte[] getNodeDescriptorRequestPayload(byte[] networkAddress) {
        return ByteUtils.invert(networkAddress);
    }

    public byte[] getPowerDescriptionRequestPayload(byte[] networkAddress) {
        return ByteUtils.invert(networkAddress);
    }

    public byte[] getSimpleDescriptorRequestPayload(byte[] networkAddress,
            int endpoint) {
        // Three bytes: the 2-byte network address followed by the endpoint cast to one byte.
        byte[] bytes = new byte[3];
        ByteUtils.invert(networkAddress, 0, bytes, 0, 2);
        bytes[2] = (byte) endpoint;
        return bytes;
    }

    public byte[] getUserDescriptorRequestPayload(byte[] networkAddress) {
        return ByteUtils.invert(networkAddress);
    }

    public ActiveEndpointResponse parseActiveEndpointResponse(byte[] payload) {
        // ZDO response data: [Status][NWKAddress:2][Active EP count][Active EP
        // list]
        final int status = 0xFF & payload[0];
        // The network address at bytes 1-2 is read before the status check, so failed responses
        // still carry it.
        byte[] nwkAddr = new byte[2];
        ByteUtils.invert(payload, 1, nwkAddr, 0, 2);
        ActiveEndpointResponseImpl activeEndpointResponse = new ActiveEndpointResponseImpl(
                status, nwkAddr);
        if (status == 0) {
            // The count byte is at index 3 and endpoints start at index 4, and a payload of 3
            // bytes or fewer gives 0. Example: [00, a, b, 03, 01, 02] declares 3 endpoints, but
            // only 2 bytes remain, so the list becomes {1, 2}.
            final int activeEPCount = payload.length > 3
                    ? availableCount(payload, 4, 0xFF & payload[3], 1) : 0;
            // When there are no endpoints, setActiveEndpoints is never called and the list stays
            // unset.
            if (activeEPCount == 0) {
                return activeEndpointResponse;
            }
            int activeEP[] = new int[activeEPCount];
            int offset = 4;
            for (int i = 0; i < activeEPCount; ++i) {
                activeEP[i] = 0xFF & payload[offset];
                offset++;
            }
            activeEndpointResponse.setActiveEndpoints(activeEP);
        }
        return activeEndpointResponse;
    }

    public ComplexDescriptorResponse parseComplexDescriptorResponse(
            byte[] payload) {
        final int status = 0xFF & payload[0];
        byte[] nwkAddress = new byte[2];
        ByteUtils.invert(payload, 1, nwkAddress, 0, 2);
        ComplexDescriptorResponseImpl complexDescriptorResponse = new ComplexDescriptorResponseImpl(
                status, nwkAddress);
        if (status == 0) {
            // The length byte is at index 3, clamped to the bytes after it; a length of 0 still
            // yields a descriptor wrapping an empty array.
            int length = payload.length > 3
                    ? availableCount(payload, 4, 0xFF & payload[3], 1) : 0;
            byte[] bytes = new byte[length];
            System.arraycopy(payload, 4, bytes, 0, length);
            complexDescriptorResponse
                    .setComplexDescriptor(new ComplexDescriptorImpl(bytes));
        }
        return complexDescriptorResponse;
    }

    public AddressResponse parseIEEEAddressResponse(byte[] payload)
    {
        // response payload:[status][IEEEAddress:8][NWKAddress:2][associated listed count][start index][list]
        final int status = 0xFF & payload[0];
        // The IEEE address fills bytes 1-8 and the network address bytes 9-10. Both are set before
        // the status check.
        byte[] ieeeAddr = new byte[8];
        ByteUtils.invert(payload, 1, ieeeAddr, 0, ieeeAddr.length);

        byte[] nwkAddr = new byte[2];
        ByteUtils.invert(payload, 9, nwkAddr, 0, nwkAddr.length);

        AddressResponseImpl addressResponse = new AddressResponseImpl(status,
                nwkAddr);
        addressResponse.setIEEEAddress(ieeeAddr);

        if (status == 0)
        {
            // An 11-byte payload ends after the two addresses, so no start index or device list is
            // set.
            if (payload.length == 11)
            {
                // no more information available
                return addressResponse;
            }
            // The count is at byte 11, the start index at 12, and 2-byte device addresses start at
            // 13; a 16-byte payload declaring 4 devices has room for only (16-13)/2 = 1.
            final int numAssocDevices = availableCount(payload, 13,
                    0xFF & payload[11], 2);
            // The start index is stored only when at least one device entry fits.
            if (numAssocDevices > 0)
            {
                int startIndex = 0xFF & payload[12];
                int offset = 13;
                addressResponse.setStartIndex(startIndex);
                byte[][] deviceList = new byte[numAssocDevices][2];
                for (int i = 0; i < numAssocDevices; ++i)
                {
                    byte[] deviceNwkAddr = new byte[2];
                    ByteUtils.invert(payload, offset, deviceNwkAddr, 0,
                            2);
                    deviceList[i] = deviceNwkAddr;
                    offset += 2;
                }
                addressResponse.setAssociatedDeviceList(deviceList);
            }
        }

        return addressResponse;
    }

    public MatchDescriptionResponse parseMatchDescriptionResponse(
            byte[] payload) {
        int offset = 0;
        int status = 0xFF & payload[offset];
        offset++;
        byte[] nwkAddr = new byte[2];
        ByteUtils.invert(payload, offset, nwkAddr, 0, 2);
        offset += 2;

        MatchDescriptionResponseImpl matchingResponse = new MatchDescriptionResponseImpl(
                status, nwkAddr);
        // This parser does not check status: the match count at index 3 and the endpoints from
        // index 4 are read for any status, clamped to the remaining bytes.
        int matchLength = payload.length > offset
                ? availableCount(payload, offset + 1, 0xFF & payload[offset], 1) : 0;
        offset++;
        // With no match, matchingEndpoints stays null instead of an empty array, and the
        // response's toString prints None.
        if (matchLength == 0) {
            return matchingResponse;
        }

        int[] matchingEndpoints = new int[matchLength];
        for (int i = 0; i < matchLength; ++i) {
            matchingEndpoints[i] = 0xFF & payload[offset];
            offset++;
        }
        matchingResponse.setMatchingEndpoints(matchingEndpoints);

        return matchingResponse;
    }

    public AddressResponse parseNWKAddressResponse(byte[] payload) {
        // NWK address responses share the IEEE layout: status, 8-byte IEEE address, 2-byte network
        // address, then the optional device list.
        return parseIEEEAddressResponse(payload);
    }

    public NodeDescriptorResponse parseNodeDescriptorResponse(byte[] payload) {
        final int status = 0xFF & payload[0];
        byte[] nwkAddress = new byte[2];
        ByteUtils.invert(payload, 1, nwkAddress, 0, 2);
        NodeDescriptorResponseImpl nodeDescriptorResponse = new NodeDescriptorResponseImpl(
                status, nwkAddress);
        if (status == 0) {
            // Every byte after the 3-byte header of status and network address becomes the node
            // descriptor; no length byte is read.
            int length = payload.length - 3;
            byte[] bytes = new byte[length];
            System.arraycopy(payload, 3, bytes, 0, length);
            nodeDescriptorResponse.setNodeDescriptor(new NodeDescriptorImpl(
                    bytes));
        }
        return nodeDescriptorResponse;
    }

    public PowerDescriptorResponse parsePowerDescriptorResponse(byte[] payload) {
        final int status = 0xFF & payload[0];
        byte[] nwkAddress = new byte[2];
        ByteUtils.invert(payload, 1, nwkAddress, 0, 2);
        PowerDescriptorResponseImpl powerDescriptorResponse = new PowerDescriptorResponseImpl(
                status, nwkAddress);
        if (status == 0) {
            // The power descriptor is built the same way, from all bytes after index 2.
            int length = payload.length - 3;
            byte[] bytes = new byte[length];
            System.arraycopy(payload, 3, bytes, 0, length);
            PowerDescriptor powerDescriptor = new PowerDescriptorImpl(bytes);
            powerDescriptorResponse.setPowerDescriptor(powerDescriptor);
        }
        return powerDescriptorResponse;
    }

    public SimpleDescriptorResponse parseSimpleDescriptorResponse(
            byte[] payload) {
        int offset = 0;
        int status = 0xFF & payload[offset];
        offset++;
        byte[] nwkAddr = new byte[2];
        ByteUtils.invert(payload, offset, nwkAddr, 0, 2);
        SimpleDescriptorResponseImpl simpleDescriptorResponse = new SimpleDescriptorResponseImpl(
                status, nwkAddr);
        if (status == 0) {
            offset += 2; // skip the network address
            // The length byte sits at index 3 and the descriptor bytes start at 4, clamped to what
            // the payload holds.
            int length = payload.length > offset
                    ? availableCount(payload, offset + 1, 0xFF & payload[offset], 1) : 0;
            offset++;
            byte[] bytes = new byte[length];
            System.arraycopy(payload, offset, bytes, 0, length);

            SimpleDescriptorImpl simpleDescriptorImpl = new SimpleDescriptorImpl(
                    bytes);
            simpleDescriptorResponse.setSimpleDescriptor(simpleDescriptorImpl);
        }
        return simpleDescriptorResponse;
    }

    public UserDescriptorResponse parseUserDescriptorResponse(byte[] payload) {
        final int status = 0xFF & payload[0];

        byte[] nwkAddress = new byte[2];
        ByteUtils.invert(payload, 1, nwkAddress, 0, 2);
        UserDescriptorResponseImpl userDescriptorResponse = new UserDescriptorResponseImpl(
                status, nwkAddress);
        if (status == 0) {
            int length = payload.length - 3;
            byte[] bytes = new byte[length];
            System.arraycopy(payload, 3, bytes, 0, length);

            UserDescriptor userDescriptor = new UserDescriptorImpl(bytes);
            userDescriptorResponse.setUserDescriptor(userDescriptor);
        }

        return userDescriptorResponse;
    }

    public byte[] getBindRequestPayload(byte[] srcIEEEAddr, int srcEp,
            int clusterId, int bindingMode, byte[] destAddr, int destEp) {
        int length = 12;// 8 + 1 + 2 + 1;
        // Mode 1 adds a 2-byte destination with no endpoint, for 14 bytes in all. Mode 0 adds an
        // 8-byte destination plus one endpoint byte, for 21. Any other mode, or a destination of
        // the wrong length, throws before anything is allocated.
        if (bindingMode == 1) {
            length += 2;
            if (destAddr.length != 2) {
                throw new IllegalArgumentException(
                        "Destination address must be 2 bytes long!");
            }
        }
        else if (bindingMode == 0) {
            length += 9; // 8 + 1 additional byte
            if (destAddr.length != 8) {
                throw new IllegalArgumentException(
                        "Destination address must be 8 bytes long!");
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported binding mode: "
                    + bindingMode);
        }
        byte[] payload = new byte[length];
        int offset = 0;
        ByteUtils.invert(srcIEEEAddr, 0, payload, offset, 8);
        offset += 8;
        payload[offset] = (byte) srcEp;
        ++offset;
        ByteUtils._16BitsToLittleEndian(clusterId, payload, offset);
        offset += 2;
        // The address-mode byte comes from ZigBeeUtils.bindingModeToAddressMode, not from
        // bindingMode itself.
        payload[offset] = (byte) ZigBeeUtils.bindingModeToAddressMode(bindingMode);
        offset += 1;
        // destAddr.length has already been checked to be 2 or 8, so it sets how many bytes are
        // written and where the destination endpoint lands.
        ByteUtils.invert(destAddr, 0, payload, offset, destAddr.length);
        offset += destAddr.length;
        // Only mode 0 leaves room for destEp, as the last byte; in mode 1 destEp is ignored.
        if (bindingMode == 0)
        {
            // destination endpoint
            payload[offset] = (byte) destEp;
        }
        return payload;
    }

    public byte[] getReplaceDeviceRequestPayload(byte[] oldIEEEAddr,
            int oldEp, byte[] newIEEEAddr, int newEp) {
        int offset = 0;
        // ZDO command data: [OldAddress][Old endpoint][NewAddress][New endpoint]
        byte[] payload = new byte[18];
        // The payload is a fixed 18 bytes: old IEEE address in 0-7, old endpoint at 8, new IEEE
        // address in 9-16, new endpoint at 17.
        ByteUtils.invert(oldIEEEAddr, 0, payload, offset, 8);
        offset += 8;
        payload[offset] = (byte) oldEp;
        ++offset;
        ByteUtils.invert(newIEEEAddr, 0, payload, offset, 8);
        offset += 8;
        payload[offset] = (byte) newEp;
        return payload;
    }

    public byte[] getUnbindRequestPayload(byte[] srcIEEEAddr, int srcEp,
            int clusterId, int destAddrMode, byte[] destAddr, int destEp) {
        // Unbind reuses the bind layout, so destAddrMode must be 0 or 1 and is checked the same
        // way.
        return getBindRequestPayload(srcIEEEAddr, srcEp, clusterId,
                destAddrMode, destAddr, destEp);
    }

    public BaseResponse parseBindResponse(byte[] payload) {
        final int status = 0xFF & payload[0];
        // Only the status byte is read, and the response carries a null network address; the
        // replace-device and unbind parsers below do the same.
        return new BaseResponseImpl(status, null);
    }

    public BaseResponse parseReplaceDeviceResponse(byte[] payload) {
        final int status = 0xFF & payload[0];
        return new BaseResponseImpl(status, null);
    }

    public BaseResponse parseUnbindResponse(byte[] payload) {
        final int status = 0xFF & payload[0];
        return new BaseResponseImpl(status, null);
    }
}
