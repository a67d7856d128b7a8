/*
 * Builds request frames for the coordinator's ZTC and 802.15.4 utility commands, sends each one
 * and decodes the confirm. Every send method packs a payload under group 0xA3, or 0x96 for the
 * energy scan, and blocks in sendRequestBlocking. If no reply comes back it throws; most methods
 * then check a status byte at index 4 of the reply data and read their fields from index 5 on.
 * getMessage is the inbound filter: it turns only 0xA4 frames and the 0x97/0x55 scan confirm into
 * FreescaleMessage objects. The network start, stop and restart calls then block on a shared
 * ZDOStateManager until the coordinator reports the expected state.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageHandler;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Declares no instance fields beyond constants; all per-request state lives in the
 * UtilMessageCallback that sendRequestBlocking creates for each call.
 */
public class UtilMessageHandler extends com.zalnoren.mbs.services.zigbee.driver.MessageHandler {
    /**
     * Group code of ZTC commands
     */
    public static final int GROUP_CODE_A3_REQ = 0xA3;

    /**
     * Group code of inbound replies; getMessage accepts every frame carrying it, whatever its
     * operation code.
     */
    public static final int GROUP_CODE_A4_RSP = 0xA4;

    /** ZTC operation codes - requests */
    /**
     * a3.00
     */
    public static final int OP_CODE_ZTC_MODE_SELECT_REQUEST = 0x00;
    /**
     * a3.38
     */
    public static final int OP_CODE_ZTC_PING_REQUEST = 0x38;
    /**
     * a3.14
     */
    public static final int OP_CODE_ZTC_GET_PANID_REQUEST = 0x14;
    /**
     * a3.12
     */
    public static final int OP_CODE_ZTC_GET_CHANNEL_REQUEST = 0x12;
    /**
     * a3.e7
     */
    public static final int OP_CODE_ZTC_START_NWK_EX_REQUEST = 0xe7;
    /**
     * a3.e8
     */
    public static final int OP_CODE_ZTC_STOP_NWK_EX_REQUEST = 0xe8;
    /**
     * a3.e0
     */
    public static final int OP_CODE_ZTC_RESTART_NWK_REQUEST = 0xe0;

    /**
     * a3.0a
     */
    public static final int OP_CODE_ZTC_DEREGISTER_EP_REQUEST = 0x0a;
    /**
     * a3.0b
     */
    public static final int OP_CODE_ZTC_REGISTER_EP_REQUEST = 0x0b;
    /**
     * a3.0e
     */
    public static final int OP_CODE_ZTC_GET_EP_LIST_REQUEST = 0x0e;
    /**
     * a3.d2
     */
    public static final int OP_CODE_ZTC_READ_EXT_ADDRESS = 0xd2;
    /**
     * a3.e4
     */
    public static final int OP_CODE_BEESTACK_SAVE_REQUEST = 0xe4;
    /**
     * a3.23
     */
    public static final int OP_CODE_NLME_SET_REQUEST = 0x23;
    /**
     * a3.22
     */
    public static final int OP_CODE_NLME_GET_REQUEST = 0x22;
    /**
     * a3.20
     */
    public static final int OP_CODE_APSME_GET_REQUEST = 0x20;
    /**
     * a3.21
     */
    public static final int OP_CODE_APSME_SET_REQUEST = 0x21;


    /** IEEE802.15.4 operation codes - requests */

    /**
     * 96.54
     */
    public static final int GROUP_CODE_96_REQ = 0x96;

    /**
     * Group of 802.15.4 replies; getMessage accepts it only together with
     * NLME_ENERGY_SCAN_CONFIRM.
     */
    public static final int GROUP_CODE_97_RSP = 0x97;

    /**
     * 96.54
     */
    public static final int NLME_ENERGY_SCAN = 0x54;

    /**
     * 97.55
     */
    public static final int NLME_ENERGY_SCAN_CONFIRM = 0x55;

    public UtilMessageHandler(Communicator communicator, BasicTracker tracker, Log log) {
        super(communicator, tracker, log);
    }

    /**
     * Reads the group code at index 1 and the operation code at index 2, masking both to 0..255 so
     * that bytes such as 0xA4 compare as positive ints. The packet therefore needs at least three
     * bytes. Any other pair returns null, for example a 0x97 frame with opcode 0x54.
     */
    protected Message getMessage(byte[] packet) {
        int groupCode = 0xff & packet[1];
        int operationCode = 0xff & packet[2];
        if (groupCode == GROUP_CODE_A4_RSP) {
            return new FreescaleMessage(packet);
        } else if (groupCode == GROUP_CODE_97_RSP && operationCode == NLME_ENERGY_SCAN_CONFIRM) {
            return new FreescaleMessage(packet);
        }
        return null;
    }

    public void sendZTCModeSelectRequest() throws ZigBeeException {
        // Fixed ten-byte SAP configuration, sent as-is and also logged in hex when debug is on.
        byte[] data = new byte[]{1, 0, 0, 0, 2, 2, 2, 0, 2, 2};
        if (log.getDebug()) {
            log.debug("Sending ZTC-ModeSelect.Request to coordinator with SAP configuration : " + ByteUtils.bytesToHexString(data), null);
        }
        FreescaleMessage request = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_MODE_SELECT_REQUEST, data);
        FreescaleMessage response = sendRequestBlocking(request);
        if (response == null) {
            throw new ZigBeeException(-2, "No ZTC-ModeSelect.Confirm from coordinator!");
        }
        // The status is masked so that the hex text in the exception shows 0x00..0xFF rather than
        // a negative value.
        int status = (0xff & response.getData()[4]);
        if (status != 0) {
            throw new ZigBeeException(-3, "Received ZTC-ModeSelect.Confirm with unsuccessful status : " + ByteUtils.toHexString(status));
        }
    }

    /**
     * Sends a single zero byte as payload. Returns the reply bytes at indices 5 and 6 in swapped
     * order, so reply bytes 0x34 at [5] and 0x12 at [6] give {0x12, 0x34}.
     */
    public byte[] sendZTCPANIdRequest() throws ZigBeeException {
        FreescaleMessage request = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_GET_PANID_REQUEST, new byte[] {0});
        FreescaleMessage response = sendRequestBlocking(request);
        if (response == null) {
            throw new ZigBeeException(-2, "No ZTC-GetPanID.Confirm from coordinator!");
        }
        byte[] recievedData = response.getData();
        if (log.getDebug()) {
            log.debug("######## " + recievedData.length, null);
            log.debug("######## " + ByteUtils.bytesToHexString(recievedData), null);
        }
        //status is recievedData[4]!!!
        return new byte[]{recievedData[6], recievedData[5]};
    }

    /**
     * Sends an empty payload; a nonzero status at reply index 4 throws with code -3.
     */
    public byte[] sendZTCReadExtAddress() throws ZigBeeException {
        FreescaleMessage request = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_READ_EXT_ADDRESS, new byte[0]);
        FreescaleMessage response = sendRequestBlocking(request);
        if (response == null) {
            throw new ZigBeeException(-2, "No ZTC-ReadExtAddress.Confirm from coordinator!");
        }
        byte[] recievedData = response.getData();
        if (log.getDebug()) {
            log.debug("######## " + recievedData.length, null);
            log.debug("######## " + ByteUtils.bytesToHexString(recievedData), null);
        }

        if (recievedData[4] != 0) {
            throw new ZigBeeException(-3, "Received unsuccessful response on ReadExtAddress!");
        }

        // Reverses reply bytes 5..12 into the result, so reply [5] lands in [7] and reply [12]
        // lands in [0].
        byte[] ieeeAddress = new byte[8];
        for (int i = 0; i < 8; i++) {
            ieeeAddress[7 - i] = (byte) (recievedData[5 + i] & 0xFF);
        }
        return ieeeAddress;
    }

    /**
     * Returns the single byte at reply index 5, widened to int with sign extension.
     */
    public Integer sendZTCChannelRequest() throws ZigBeeException {
        FreescaleMessage request = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_GET_CHANNEL_REQUEST, new byte[] {0});
        FreescaleMessage response = sendRequestBlocking(request);
        if (response == null) {
            throw new ZigBeeException(-2, "No ZTC-GetChannel.Confirm from coordinator!");
        }
        byte[] recievedData = response.getData();
        if (log.getDebug()) {
            log.debug("######## " + recievedData.length, null);
            log.debug("######## " + ByteUtils.bytesToHexString(recievedData), null);
        }
        //status is recievedData[4]!!!
        return (int) recievedData[5];
    }

    public void sendZTCPingRequest() throws ZigBeeException {
        // The echo payload doubles as the expected reply; data aliases the same array, so both
        // names refer to one buffer.
        byte[] expectedPayload = new byte[]{4, 1, 2, 3, 4};
        byte[] data = expectedPayload;
        if (log.getDebug()) {
            log.debug("Sending ZTC-Ping.Request to coordinator with echo payload : " + ByteUtils.bytesToHexString(data), null);
        }
        FreescaleMessage requets = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_PING_REQUEST, data);
        FreescaleMessage response = sendRequestBlocking(requets);
        if (response == null) {
            throw new ZigBeeException(-2, "No ZTC-Ping.Confirm from coordinator!");
        }
        //TODO what to check and how to check it?
        byte[] data1 = response.getData();
        // Compares the sent bytes with the reply data from index 3 onward through ByteUtils.match;
        // on a mismatch it throws code -3 with the whole reply in hex.
        if (!ByteUtils.match(expectedPayload, 0, expectedPayload.length, data1, 3, data1.length - 3)) {
            throw new ZigBeeException(-3, "Received ZTC-Ping.Confirm with wrong echo payload : " + ByteUtils.bytesToHexString(data1));
        }
    }

    /**
     * Sends a fixed three-byte payload and requires a 6-byte confirm with status 0. It then waits
     * on zdoStateManager for state 16 for about 10 s. waitForState does not throw on timeout, so
     * this method can return normally while the coordinator is in another state; getState shows
     * which.
     */
    public void sendZTCStartNwkEx(ZDOStateManager zdoStateManager) throws ZigBeeException {
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_START_NWK_EX_REQUEST, new byte[]{-64, 16, 0});
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to ZDP-StartNwkEx.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length != 6)) {
            throw new ZigBeeException("Coordinator returns wrong format of ZTC-StartNwkEx.Confirm command!");
        }
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of ZTC-StartNwkEx.Confirm command!");
        }
        // 16 = DEVICE_COORDINATOR_RUNNING
        zdoStateManager.waitForState(16, 10000);
    }

    /**
     * Overload with reset and restart both false, so the four-byte payload is all zeros.
     */
    public void sendZTCStopNwkEx(ZDOStateManager zdoStateManager) throws ZigBeeException {
        sendZTCStopNwkEx(zdoStateManager, false, false);
    }

    /**
     * Each flag is encoded as a 1/0 byte, and reset sets both byte 1 and byte 3. After a 6-byte
     * confirm with status 0, it waits about 10 s for ZDO state 17, again without failing if that
     * state never arrives.
     */
    public void sendZTCStopNwkEx(ZDOStateManager zdoStateManager, boolean reset, boolean restart) throws ZigBeeException {
        byte[] payload = new byte[4];
        payload[0] = 0;//is=0
        payload[1] = (byte) (reset ? 1 : 0);//do we need reset of security and binding tables
        payload[2] = (byte) (restart ? 1 : 0);//perform stack restart - not used!!!
        payload[3] = (byte) (reset ? 1 : 0);//sapInterface: 1=IEEE, 0=ZigBEE. STD;
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_STOP_NWK_EX_REQUEST, payload);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to ZDP-StopNwkEx.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length != 6)) {
            throw new ZigBeeException("Coordinator returns wrong format of ZTC-StopNwkEx.Confirm command!");
        }
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of ZTC-StopNwkEx.Confirm command!");
        }
        zdoStateManager.waitForState(17, 10000);
    }

    /**
     * Sends an empty payload, then applies the same confirm checks and the same state-16 wait as
     * sendZTCStartNwkEx.
     */
    public void sendZTCRestartNwk(ZDOStateManager zdoStateManager) throws ZigBeeException {
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_RESTART_NWK_REQUEST, new byte[0]);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to ZDP-StartNwkEx.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length != 6)) {
            throw new ZigBeeException("Coordinator returns wrong format of ZTC-RestartNwk.Confirm command!");
        }
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of ZTC-RestartNwk.Confirm command!");
        }
        // 16 = DEVICE_COORDINATOR_RUNNING
        zdoStateManager.waitForState(16, 10000);
    }

    /**
     * Sends the BeeStack save opcode with no payload and checks only the 6-byte confirm and its
     * status. Unlike the network calls, it does not wait for a ZDO state.
     */
    public void sendBeeStackSaveRequest() throws ZigBeeException {
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_BEESTACK_SAVE_REQUEST, new byte[0]);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to BeeStackSave.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length != 6)) {
            throw new ZigBeeException("Coordinator returns wrong format of BeeStackSave.Confirm command!");
        }
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of BeeStackSave.Confirm command: " + rspData[4]);
        }
    }

    /**
     * Each argument is cut to its low byte, so attrId 0x1A5 goes out as 0xA5. The confirm must be
     * at least 12 bytes long with status 0. The value length is a little-endian 16-bit field at
     * indices 9-10, and the value starts at index 11.
     */
    public byte[] sendNLMEGetRequest(int attrId, int iIndex, int iEntries, int iEntrySize) throws ZigBeeException {
        byte[] payload = new byte[4];
        payload[0] = (byte)attrId;
        payload[1] = (byte)iIndex;
        payload[2] = (byte)iEntries;
        payload[3] = (byte)iEntrySize;
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_NLME_GET_REQUEST, payload);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to NLMEGet.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length < 12)) {
            throw new ZigBeeException("Coordinator returns wrong format of NLMEGet.Confirm command!");
        }
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of NLMEGet.Confirm command!");
        }
        //[5] -> attrid
        //[6] -> index
        //[7] -> entries
        //[8] -> entries_size
        int dataLen = ByteUtils._16BitLittleEndianToInt(rspData, 9);
        // Rejects a confirm shorter than its announced length. With dataLen 3, for example, the
        // data must hold at least 15 bytes before indices 11..13 are copied out.
        if (rspData.length < (12 + dataLen)) {
            throw new ZigBeeException("Coordinator returns wrong format of NLMEGet.RequestConfirm command!");
        }
        byte[] data = new byte[dataLen];
        System.arraycopy(rspData, 11, data, 0, dataLen);
        return data;
    }

    /**
     * attrValue must be non-null because its length sizes the payload. The value follows the four
     * header bytes, so a 2-byte value gives a 6-byte payload.
     */
    public void sendNLMESetRequest(int attrId, int iIndex, int iEntries, int iEntrySize, byte[] attrValue) throws ZigBeeException {
        byte[] payload = new byte[attrValue.length + 4];
        payload[0] = (byte)attrId;
        payload[1] = (byte)iIndex;
        payload[2] = (byte)iEntries;
        payload[3] = (byte)iEntrySize;
        System.arraycopy(attrValue, 0, payload, 4, attrValue.length);
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_NLME_SET_REQUEST, payload);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to NLMESet.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length != 6)) {
            throw new ZigBeeException("Coordinator returns wrong format of NLMESet.Confirm command!");
        }
        // Any nonzero status throws except 0xfa, which is only logged at info level; the method
        // then returns normally.
        if (rspData[4] != 0) {
            // 0xfa: the property is read only
            if ((rspData[4] & 0xff) != 0xfa)  {
                throw new ZigBeeException("Coordinator returns unsuccessful status of BeeStackSave.Confirm command!");
            }
            log.info("NLMESet.Confirm indicates setting of read only property: " + ByteUtils.toHexString(attrId));
        }
    }

    /**
     * Runs an energy scan over the channels set in channelMask and returns the channel with the
     * lowest reading, or -1 if no matching mask bit is found. Failures surface as IOException
     * rather than ZigBeeException, partly because it uses the timeout overload of
     * sendRequestBlocking.
     */
    public int getChannelWithLeastBackgroundNoise(int channelMask) throws IOException {
        byte[] payload = new byte[5];
        // The mask goes out as 4 little-endian bytes, followed by the fixed value 5 at index 4.
        // The confirm is then awaited for up to 20000 ms.
        ByteUtils._32BitsToLittleEndian(channelMask, payload, 0);
        payload[4] = 5;
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_96_REQ, NLME_ENERGY_SCAN, payload);
        FreescaleMessage rsp = sendRequestBlocking(msg, 20000/*TODO - use constant*/);
        if (rsp == null) {
            throw new IOException("Coordinator didn't respond to NLME_ENERGY_SCAN (UtilMessageHandler.getChannelWithLeastBackgroundNoise)!");
        }
        byte[] frameData = rsp.getData();
        // Status and the energy detection byte are both read as signed bytes, and any nonzero
        // value throws.
        byte status = frameData[4];
        if (status != 0) {
            throw new IOException("Unsuccessful NLME_ENERGY_SCAN confirmation. Status error: " + status);
        }
        byte energyDetection = frameData[5];
        if (energyDetection != 0) {
            throw new IOException("Unsuccessful NLME_ENERGY_SCAN confirmation. energyDetection error: " + energyDetection);
        }

        //check which energy detection result is lowest
        int scannedChannelsCount = frameData[6];
        // The readings start at reply index 11, one unsigned byte per scanned channel, and the
        // channel count sits at index 6.
        int minEnergyLevel = Integer.MAX_VALUE;
        int minEnergyChannelIndex = 0;
        int minEnergyChannel = -1;
        // The strict < keeps the first of equal minima, so levels {40, 12, 12} give index 1. With
        // a count of 0 the index stays 0, and the first channel set in the mask is returned.
        for (int i=0; i<scannedChannelsCount; i++) {
            int energyLevel = 0xff & frameData[11 + i];
            if (energyLevel < minEnergyLevel) {
                minEnergyLevel = energyLevel;
                minEnergyChannelIndex = i;
            }
        }
        //find which channel corresponds to the minimum found energy level
        int counter = 0;
        // Maps the reading's position back to a channel by counting set mask bits from 11 to 26.
        // Mask 0x00108800 has bits 11, 15 and 20 set, so index 1 yields channel 15. If fewer bits
        // in that range are set than index+1, the loop ends and -1 is returned.
        for (int i=11; i<=26; i++) {
            if (((1 << i) & channelMask) != 0) {
                if (counter == minEnergyChannelIndex) {
                    minEnergyChannel = i;
                    break;
                }
                counter++;
            }
        }
        return minEnergyChannel;
    }

    /**
     * Uses the same payload layout as sendNLMESetRequest. Status 0xfa (read-only) and 0xfc (not
     * supported) are logged and tolerated; any other nonzero status throws with its hex value.
     */
    public void sendAPSMESetRequest(int attrId, int iIndex, int iEntries, int iEntrySize, byte[] attrValue) throws ZigBeeException {
        byte[] payload = new byte[attrValue.length + 4];
        payload[0] = (byte)attrId;
        payload[1] = (byte)iIndex;
        payload[2] = (byte)iEntries;
        payload[3] = (byte)iEntrySize;
        System.arraycopy(attrValue, 0, payload, 4, attrValue.length);
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_APSME_SET_REQUEST, payload);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to APSMESet.Request command!");
        }
        byte[] rspData = rsp.getData();
        if ((rspData == null) || (rspData.length != 6)) {
            throw new ZigBeeException("Coordinator returns wrong format of APSMESet.Confirm command!");
        }
        if (rspData[4] != 0) {
            if ((rspData[4] & 0xff) == 0xfa)  {
                log.info("APSMESet.Confirm indicates setting of read only property: " + ByteUtils.toHexString(attrId));
            } else
            if ((rspData[4] & 0xff) == 0xfc)  {
                log.info("APSMESet.Confirm indicates setting of not supported property: " + ByteUtils.toHexString(attrId));
            } else
                throw new ZigBeeException("Coordinator returns unsuccessful status of APSMESet.Confirm command: " + ByteUtils.toHexString(rspData[4]));
        }
    }

    /**
     * Sends an empty payload. Reply index 5 gives the count and the endpoints follow from index 6;
     * both are read as signed bytes.
     */
    public int[] sendGetEndpointListRequest() throws ZigBeeException {
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_GET_EP_LIST_REQUEST, new byte[0]);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to GetEndpointList.Request command!");
        }
        byte[] rspData = rsp.getData();
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of GetEndpointList.Confirm command: " + rspData[4]);
        }
        //[4] -> status
        //[5] -> list length
        //[6...] -> list length of endpoints
        int endpointListLength = rspData[5];
        // A count byte of 0x80 or above reads as negative and is clamped to 0, so the result is an
        // empty array instead of a NegativeArraySizeException.
        if (endpointListLength<0) endpointListLength = 0;
        int endpointList[]  = new int[endpointListLength];
        for (int i=0; i<endpointListLength; i++) {
            endpointList[i] = rspData[6+i];
        }
        return endpointList;
    }

    public void sendZTCRegisterEndpoint(int endpoint, int profileId, int deviceId, int version, int[] inClusters, int[] outClusters, int fragmentWindowSize) throws ZigBeeException {
        // The payload has nine fixed bytes: endpoint, 2-byte profile, 2-byte device, version,
        // in-count, out-count and window size. Each cluster adds two little-endian bytes, so 2
        // input clusters and 1 output cluster give 15 bytes. A null cluster array is sent as count
        // 0.
        byte payload[] = new byte[9 + (inClusters==null?0:(inClusters.length*2)) + (outClusters==null?0:(outClusters.length*2))];
        int offset = 0;
        payload[offset++] = (byte)endpoint;
        ByteUtils._16BitsToLittleEndian(profileId, payload, offset);offset+=2;
        ByteUtils._16BitsToLittleEndian(deviceId, payload, offset);offset+=2;
        payload[offset++] = (byte)version;
        payload[offset++] = (byte)(inClusters==null?0:inClusters.length);
        if (inClusters != null) {
            for (int i=0; i<inClusters.length; i++) {
                ByteUtils._16BitsToLittleEndian(inClusters[i], payload, offset);offset+=2;
            }
        }
        payload[offset++] = (byte)(outClusters==null?0:outClusters.length);
        if (outClusters != null) {
            for (int i=0; i<outClusters.length; i++) {
                ByteUtils._16BitsToLittleEndian(outClusters[i], payload, offset);offset+=2;
            }
        }
        payload[offset++] = (byte)fragmentWindowSize;

        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_REGISTER_EP_REQUEST, payload);
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to ZTC-RegisterEndpoint.Request command!");
        }
        byte[] rspData = rsp.getData();
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of ZTC-RegisterEndpoint.Confirm command!");
        }
        //[4] -> status
    }

    /**
     * The endpoint is cut to one byte; only the status at reply index 4 is checked.
     */
    public void sendZTCDeregisterEndpoint(int endpoint) throws ZigBeeException {
        FreescaleMessage msg = new FreescaleMessage(GROUP_CODE_A3_REQ, OP_CODE_ZTC_DEREGISTER_EP_REQUEST, new byte[]{(byte)endpoint});
        FreescaleMessage rsp = sendRequestBlocking(msg);
        if (rsp == null) {
            throw new ZigBeeException("Coordinator didn't respond to ZTC-DeregisterEndpoint.Request command!");
        }
        byte[] rspData = rsp.getData();
        if (rspData[4] != 0) {
            throw new ZigBeeException("Coordinator returns unsuccessful status of ZTC-DeregisterEndpoint.Confirm command!");
        }
        //[4] -> status
    }

    /**
     * Uses a fixed 10000 ms timeout. An IOException from sending becomes ZigBeeException code -3,
     * and every caller in this class treats a null result as no reply.
     */
    public FreescaleMessage sendRequestBlocking(FreescaleMessage message) throws ZigBeeException {
        long timeout = 10000;
        UtilMessageCallback callback = new UtilMessageCallback(message);
        FreescaleMessage response;
        // Both the send and the wait run inside one synchronized block on the new callback. Code
        // that locks that callback to deliver a reply is therefore held off until waitForResponse
        // releases the monitor.
        synchronized (callback) {
            try {
                sendMessage(message, callback, timeout);
            } catch (IOException ioe) {
                throw new ZigBeeException(-3, "Error when sending ZTC message: " + message);
            }
            response = (FreescaleMessage) callback.waitForResponse(timeout);
        }
        return response;
    }

    /**
     * Same as the other overload but with a caller-chosen timeout; send errors propagate as
     * IOException without being wrapped.
     */
    public FreescaleMessage sendRequestBlocking(FreescaleMessage message, long timeout) throws IOException {
        UtilMessageCallback callback = new UtilMessageCallback(message);
        FreescaleMessage response;
        synchronized (callback) {
            sendMessage(message, callback, timeout);
            response = (FreescaleMessage) callback.waitForResponse(timeout);
        }
        return response;
    }
}
