package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.freescale.FreescaleMessage;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;

/**
 * Container for freescale APSDE-Data.Indication.
 */
public class APSDEDataIndication extends FreescaleMessage
{
    // ///////////////////
    // Message payload //
    // ///////////////////
    private final int     destAddressMode,
                          destEndpoint,
                          sourceAddressMode,
                          sourceEndpoint,
                          profileID,
                          clusterID;

    /**
     * Stays -1 unless a ZCL payload is long enough to hold the transaction id byte.
     */
    private int transactionID=-1; // Will not be set for some profiles

    private final int apsduDataLength;
    private final byte[] apsduData;

    private final int status;

    private final boolean broadcast;

    private final byte[]  destAddress,
                          sourceAddress;

    /**
     * Parses an indication packet: four header bytes, destination mode and addressing, source mode
     * and addressing, little-endian profile and cluster ids, then length-prefixed data, a status
     * byte and a broadcast byte.
     */
    public APSDEDataIndication(byte[] data)
    {
        super(data);

        int offset = 4;
        // Destination addressing
        this.destAddressMode = data[offset++] & 0xFF;
        this.destAddress     = FreescaleUtil.getAddress(data, offset, destAddressMode);
        this.destEndpoint    = FreescaleUtil.getEndpoint(data, offset, destAddressMode);

        offset += FreescaleUtil.getTotalAddressingBytes(destAddressMode);

        // Source addressing
        this.sourceAddressMode = data[offset++] & 0xFF;
        this.sourceAddress     = FreescaleUtil.getAddress(data, offset, sourceAddressMode);
        this.sourceEndpoint = FreescaleUtil.getEndpoint(data, offset, sourceAddressMode);

        offset += FreescaleUtil.getTotalAddressingBytes(sourceAddressMode);

        // Profile id
        this.profileID = ByteUtils._16BitLittleEndianToInt(data, offset);
        offset += 2;

        // Cluster id
        this.clusterID = ByteUtils._16BitLittleEndianToInt(data, offset);
        offset += 2;

        // For profile 0 only cluster 19 carries data that is parsed here; any other cluster leaves
        // apsduData null, and the handler then drops the packet.
        if (profileID == 0 && clusterID != 19)
        {
            apsduDataLength = -1;
            apsduData = null;
            status = -1;
            broadcast = false;

            return;
        }

        // Length byte, data, status and broadcast flag must all be present in the packet
        if (offset >= data.length || offset + 1 + (data[offset] & 0xFF) + 2 > data.length)
        {
            // A truncated packet is treated like an unparsed one: null data and -1 length and
            // status, so the handler drops it.
            apsduDataLength = -1;
            apsduData = null;
            status = -1;
            broadcast = false;

            return;
        }

        // The length byte is unsigned, so it ranges 0 to 255; with length 3 the data takes bytes
        // offset..offset+2 and the status follows at offset+3.
        this.apsduDataLength = data[offset++] & 0xFF;
        this.apsduData = new byte[apsduDataLength];
        System.arraycopy(data, offset, apsduData, 0, apsduDataLength);

        offset += apsduDataLength;

        status = data[offset++] & 0xFF;
        // Only a value of exactly 1 counts as broadcast.
        this.broadcast = (data[offset] & 0xFF) == 1;   // true if message was sent to
                                                            // broadcast address

        if (profileID != 0 && apsduDataLength > 0)
        {
            // get from frame control manufacturer specific flag
            byte frameControlByte = apsduData[0];

            // A manufacturer specific ZCL header puts a two-byte manufacturer code after the frame
            // control byte, moving the transaction id from index 1 to index 3.
            if (FrameControlImpl.isManufacturerSpecificFrame(frameControlByte))
            {
                // Guards against payloads too short to hold the id; the id then stays -1.
                if (apsduDataLength > 3)
                {
                    this.transactionID = (0xFF & apsduData[3]);
                }
            }
            else if (apsduDataLength > 1)
            {
                this.transactionID = (0xFF & apsduData[1]);
            }
        }
    }

    /**
     * Returns address mode of the destination address used for delivering current message.
     */
    int getDestinationAddressMode()
    {
        return destAddressMode;
    }

    /**
     * Returns the destination address used for delivering current message.
     */
    byte[] getDestinationAddress()
    {
        return destAddress;
    }

    /**
     * Returns endpoint used for delivering current message.
     */
    int getDestinationEndpoint()
    {
        return destEndpoint;
    }

    /**
     * <p>
     * Returns address mode of the source - the node from which current message was sent.
     * <p>
     * Supported modes are IEEE_ADDRESS and NETWORK_ADDRESS. For those address modes the address
     * returned by <code>getSourceAddress()</code> is of the expected type.
     *
     * @see #getSourceAddress()
     */
    public int getSourceAddressMode()
    {
        return sourceAddressMode;
    }

    /**
     * Return current message source address - the node from which current message was sent.
     * <p>
     * The type of the returned address depends on the value returned from
     * <code>getSourceAddressMode()</code>
     *
     * @see #getSourceAddressMode()
     */
    public byte[] getSourceAddress()
    {
        return sourceAddress;
    }

    /**
     * Returns the endpoint from which current message was sent.
     */
    public int getSourceEndpoint()
    {
        return sourceEndpoint;
    }

    /**
     * Returns current message profile.
     */
    int getProfileId()
    {
        return profileID;
    }

    /**
     * Gets the cluster Id for the current message.
     */
    int getClusterId()
    {
        return clusterID;
    }

    /**
     * Gets the transaction Id for the current message. Will return -1 if frame transaction is not set.
     */
    public int getTransactionId()
    {
        return transactionID;
    }

    /**
     * Gets the ASDU APS Data bytes length.
     */
    public int getApsduLength()
    {
        return apsduDataLength;
    }

    /**
     * Returns the ASDU APS Data.
     */
    public byte[] getApsduData()
    {
        return apsduData;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isBroadcast()
    {
        return broadcast;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("APSDE-Data.Indication: ");
        sb.append("\n");
        sb.append("\tDestination Address Mode: ");
        sb.append(FreescaleUtil.toStringAPSDAddressMode(destAddressMode));
        sb.append("\n");
        sb.append("\tDestination Address: ");
        sb.append(destAddress == null ? "none" : ByteUtils.bytesToHexString(destAddress));
        sb.append("\n");
        sb.append("\tDestination Endpoint: ");
        sb.append(destEndpoint == -1 ? "none" : String.valueOf(destEndpoint));
        sb.append("\n");
        sb.append("\tSource Address Mode: ");
        sb.append(FreescaleUtil.toStringAPSDAddressMode(sourceAddressMode));
        sb.append("\n");
        sb.append("\tSource Address: ");
        sb.append(sourceAddress == null ? "none" : ByteUtils.bytesToHexString(sourceAddress));
        sb.append("\n");
        sb.append("\tSource Endpoint: ");
        sb.append(sourceEndpoint == -1 ? "none" : String.valueOf(sourceEndpoint));
        sb.append("\n");
        sb.append("\tProfile Id: 0x");
        sb.append(Integer.toHexString(profileID));
        sb.append("\n");
        sb.append("\tCluster Id: 0x");
        sb.append(Integer.toHexString(clusterID));
        sb.append("\n");
        sb.append("\tData Length: ");
        sb.append(apsduDataLength);
        sb.append("\n");
        sb.append("\tData: ");
        // apsduData may be null here when the packet was not parsed.
        sb.append(ByteUtils.bytesToHexString(apsduData));
        sb.append("\n");
        sb.append("\tStatus: ");
        sb.append(getStatus());
        sb.append("\n");
        sb.append("\tBroadcast: ");
        sb.append(isBroadcast());
        sb.append("\n");

        return sb.toString();
    }
}
