/*
 * Builds the byte packet for an APSDE-Data.Request from a ZCL frame and addressing details, and
 * keeps the values that reply matching needs. The constructor copies its inputs and takes the
 * transaction id from the frame header. It then lays out the packet field by field with a running
 * offset into the inherited data array, and finally looks up which command ids may answer the
 * request. APSDEMessageHandler creates it for outgoing ZCL messages and pairs it with a message
 * callback.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLUtils;

/**
 * Container for freescale APSDE-Data.Request.
 */
public class APSDEDataRequest extends FreescaleMessage
{
    /**
     * Destination addresses as the caller gave them; one of them may be null, and the transmission
     * mode decides which one is written.
     */
    private final byte[]  ieeeAddress,
                          networkAddress,
                          dataPayload;

    private final int     srcEp,
                          destEp,
                          clusterId,
                          profileId,
                          transmissionMode;

    private int            transactionId;
    /**
     * Null means no list was found, and isValidResponseCommand then accepts any command id.
     */
    private final int[]    validResponseCommandIds;

    public APSDEDataRequest(final byte[] ieeeAddress,
                            final byte[] networkAddress,
                            final int srcEp,
                            final int destEp,
                            final int clusterId,
                            final int profileId,
                            final int transmissionMode,
                            final Frame frame)
    {
        super(APSDEMessageHandler.GROUP_CODE_9C, APSDEMessageHandler.APSDE_DATA_REQ);
        this.ieeeAddress = ieeeAddress;
        this.networkAddress = networkAddress;
        this.srcEp = srcEp;
        this.destEp = destEp;
        this.clusterId = clusterId;
        this.profileId = profileId;
        this.transmissionMode = transmissionMode;

        dataPayload = frame.getFrameData();

        // get from frame control manufacturer specific flag
        byte frameControlByte = dataPayload[0];

        // In a ZCL header, a manufacturer-specific frame carries a two-byte manufacturer code
        // after the frame control byte, so the transaction sequence number moves from index 1 to
        // index 3; the payload must hold at least 2 or 4 bytes respectively.
        if (FrameControlImpl.isManufacturerSpecificFrame(frameControlByte))
        {
            this.transactionId = (0xFF & dataPayload[3]);
        }
        else
        {
            this.transactionId = (0xFF & dataPayload[1]);
        }

        // 23 bytes of fixed fields plus the payload; a 10-byte payload gives a 33-byte array.
        data = new byte[23 + dataPayload.length];

        int offset = 1;
        data[offset] = (byte)APSDEMessageHandler.GROUP_CODE_9C;
        offset++;

        data[offset] = APSDEMessageHandler.APSDE_DATA_REQ;
        offset++;

        // The length byte is the array length minus 5, cast to a byte; the 10-byte example gives
        // 28.
        data[offset] = (byte)(data.length-5);
        offset++;

        int destAddressMode = -1;

        // Transmission mode 2 is sent to a group address (mode 1), otherwise network (2) or IEEE (3)
        if (transmissionMode == 2)
        {
            destAddressMode = 1;
        }
        else if (networkAddress != null)
        {
            destAddressMode = 2;
        }
        else
        {
            destAddressMode = 3;
        }

        // Destination address mode
        data[offset] = (byte) destAddressMode;
        offset++;

        // Destination address
        if (destAddressMode == 3)
        {
            // ByteUtils.invert writes the address in reversed byte order, and eight bytes are
            // reserved whatever the mode, so the following fields stay at fixed positions.
            ByteUtils.invert(ieeeAddress, 0, data, offset, 8);
        }
        else
        {
            ByteUtils.invert(networkAddress, 0, data, offset, 8);
        }
        offset += 8;

        // Destination endpoint
        data[offset] = (byte)destEp;
        offset++;

        // Profile and cluster ids go out little-endian, two bytes each.
        ByteUtils._16BitsToLittleEndian(profileId, data, offset);
        offset += 2;

        ByteUtils._16BitsToLittleEndian(clusterId, data, offset);
        offset += 2;

        // Source endpoint
        data[offset] = (byte)srcEp;
        offset++;

        // Data length
        data[offset] = (byte)dataPayload.length;
        offset++;

        // Data
        System.arraycopy(dataPayload, 0, data, offset, dataPayload.length);
        offset += dataPayload.length;

        // TX options
        data[offset] = 0x00;
        offset++;

        // Radius
        // For network discovery it is necessary to set this field to 0x1E (30 hops)
        if (transmissionMode == 2 ||
            transmissionMode == 4)
        {
            // Modes 2 and 4 are also the modes APSDEMessageHandler pairs with a multiple-responses
            // callback; every other mode writes 0.
            data[offset] = 0x1E;
        }
        else
        {
            data[offset] = 0x00;
        }

        offset++;

        // obtain the valid generated command ids
        validResponseCommandIds = ZCLUtils.getGeneratedCommandIds(Activator.zclMetaDataService, profileId, clusterId, frame);
    }

    /**
     * Returns whether the specified command id is a valid response command.
     */
    public boolean isValidResponseCommand(int cmdId)
    {
        // ByteUtils.contains tests whether cmdId is among the stored ids.
        if (validResponseCommandIds != null)
        {
            return ByteUtils.contains(cmdId, validResponseCommandIds);
        }

        return true;
    }

    /**
     * Returns the transaction id of the frame corresponding to the request.
     */
    public int getTransactionId()
    {
        return transactionId;
    }

    public byte[] getDestinationIEEEAddress()
    {
        return ieeeAddress;
    }

    public byte[] getDestinationNetworkAddress()
    {
        return networkAddress;
    }

    public int getSourceEndpoint()
    {
        return srcEp;
    }

    public int getDestinationEndpoint()
    {
        return destEp;
    }

    public int getClusterId()
    {
        return clusterId;
    }

    public int getProfileId()
    {
        return profileId;
    }

    public int getTransmitMode()
    {
        return transmissionMode;
    }

    public byte[] getDataPayload()
    {
        return dataPayload;
    }

    /**
     * Dumps the request fields; the transaction id and the valid response ids are not printed.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder("APSDE-Data.Request: ");
        sb.append("\n");
        sb.append("\tTransmission Mode: ");
        sb.append(ZigBeeUtils.getTransmissionModeString(getTransmitMode()));
        sb.append("\n");
        sb.append("\tIEEE Address: ");
        sb.append(ByteUtils.bytesToHexString(getDestinationIEEEAddress()));
        sb.append("\n");
        sb.append("\tNWK Address: ");
        sb.append(ByteUtils.bytesToHexString(getDestinationNetworkAddress()));
        sb.append("\n");
        sb.append("\tDestination Endpoint: ");
        sb.append(getDestinationEndpoint());
        sb.append("\n");
        sb.append("\tSource Endpoint: ");
        sb.append(getSourceEndpoint());
        sb.append("\n");
        sb.append("\tProfile Id: 0x");
        sb.append(ByteUtils.toHexString(getProfileId()));
        sb.append("\n");
        sb.append("\tCluster Id: 0x");
        sb.append(ByteUtils.toHexString(getClusterId()));
        sb.append("\n");
        sb.append("\tPayload: ");
        sb.append(ByteUtils.bytesToHexString(getDataPayload()));

        return sb.toString();
    }
}
