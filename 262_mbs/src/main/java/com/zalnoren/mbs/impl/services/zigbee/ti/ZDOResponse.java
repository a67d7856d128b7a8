package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ti.TIConstants;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;

/**
 * Wraps a received ZDO frame and derives its cluster id, network address, optional IEEE address
 * and frame from the payload; unmatched layouts leave the frame null.
 */
public class ZDOResponse extends TIMessage {

    /** Cluster ID of the response. */
    private int clusterId;

    /** The IEEE Address of the device whose zdp response this is. */
    private byte[] ieeeAddress;

    /** The network address of the device whose zdp response this is. */
    private final byte[] nwkAddress;

    /*
     * Constant transaction id given to the frames of all responses.
     */
    private static final int DUMMY_TX_ID = -1;

    /**
     * Added to the one-byte command id to give the cluster id, e.g. command 0x81 (129) gives
     * 32769.
     */
    private static final int RESPONSE_OFFSET = 32640;

    private Frame frame;

    /**
     * Creates a ZDOResponse instance according to the specified data as a byte array.
     *
     * @param packet a ZDO response packet.
     */
    public ZDOResponse(byte[] packet) {
        super(packet);

        // the cluster id is derived from the command id of the TIMessage
        this.clusterId = this.id + RESPONSE_OFFSET;

        // Remaps the derived ids of a few commands whose command id does not line up with their
        // cluster id.
        switch (this.clusterId) {
        case 32775:
            this.clusterId = 32784;
            break;
        case 32776:
            this.clusterId = 32785;
            break;
        // Command 0xC1 gives 32833, which is mapped to cluster 19.
        case 32833:
            this.clusterId = 19;
            break;
        default:
            break;
        }

        // The parsing of the data in the payload of the ZNP is not uniform
        // in all cases we are expecting the address first (uint16) or the address and IEEE(uint64) and then the context

        switch (this.clusterId) {
        // Command 8 lands here; the whole payload becomes the frame, nothing is trimmed and the
        // address stays zero.
        case 32648:
            // handled as an asynchronous message of cluster 32822 with a zero network address
            this.type = TIConstants.TYPE_AREQ;
            this.clusterId = 32822;
            this.nwkAddress = new byte[2];
            this.nwkAddress[0] = 0;
            this.nwkAddress[1] = 0;
            frame = new ZDOFrameImpl(this.payload, DUMMY_TX_ID);
            break;
        case 32801:
        case 32802:
        case 32817:
        case 32819:
        case 32820:
        case 32822:
        case 32824:
            this.nwkAddress = new byte[2];
            // Payloads shorter than two bytes leave the frame null while the address stays zero.
            if (this.payload != null && this.payload.length >= 2) {
                // The address arrives least significant byte first, so it is reversed into network
                // order.
                ByteUtils.invert(this.payload, 0, this.nwkAddress, 0, 2);
                // trim the address from the remaining data
                byte[] framePayload = new byte[this.payload.length - 2];
                System.arraycopy(this.payload, 2, framePayload, 0, framePayload.length);
                frame = new ZDOFrameImpl(framePayload, DUMMY_TX_ID);
            }
            break;
        case 32768:
        case 32769:
            this.nwkAddress = new byte[2];
            // Needs a status byte, an eight-byte IEEE address at offset 1 and a two-byte network
            // address at offset 9, so eleven bytes at least.
            if (this.payload != null && this.payload.length >= 11) {
                this.ieeeAddress = new byte[8];
                ByteUtils.invert(this.payload, 1, this.ieeeAddress, 0, 8);
                ByteUtils.invert(this.payload, 9, this.nwkAddress, 0, 2);
                // Unlike the other cases the frame keeps the full payload, addresses included.
                frame = new ZDOFrameImpl(this.payload, DUMMY_TX_ID);
            }
            break;
        default:
            this.nwkAddress = new byte[2];
            // the first byte is the statusByte //default response status
            if (this.payload != null && this.payload.length >= 5) {
                // The address is read at offsets 3 and 4, but the bytes trimmed below are at
                // offsets 0 and 1.
                ByteUtils.invert(this.payload, 3, this.nwkAddress, 0, 2);

                // trim the address from the remaining data
                byte[] framePayload = new byte[this.payload.length - 2];
                System.arraycopy(this.payload, 2, framePayload, 0, framePayload.length);
                frame = new ZDOFrameImpl(framePayload, DUMMY_TX_ID);
            }
            break;
        }
    }

    /**
     * Null unless the payload matched the IEEE layout of clusters 32768 or 32769.
     */
    public byte[] getIEEEAddress() {
        return this.ieeeAddress;
    }

    public byte[] getNetworkAddress() {
        return this.nwkAddress;
    }

    public int getClusterId() {
        return this.clusterId;
    }

    /**
     * May be null when the payload was too short for its layout.
     */
    public Frame getFrame() {
        return this.frame;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("ZDO Response: ");
        buff.append("\n\tCommand: ");
        buff.append(ZDOClusterNames.getClusterName(getClusterId()));
        buff.append("\n\tNetwork Address: ");
        buff.append(ByteUtils.bytesToHexString(getNetworkAddress()));
        buff.append("\n\tIEEE Address: ");
        buff.append(ByteUtils.bytesToHexString(getIEEEAddress()));
        buff.append("\n\tType: ");
        buff.append(TIUtils.tiMessageTypeToString(getType()));
        buff.append("\n\tSubsystem: ");
        buff.append(TIUtils.tiMessageSubsystemToString(getSubsystem()));
        buff.append("\n\tCommand Id: ");
        buff.append(id);
        if (getPayload() != null && getPayload().length > 0) {
            buff.append("\n\tPayload: ");
            buff.append(ByteUtils.bytesToHexString(getPayload()));
        }

        return buff.toString();
    }
}
