/*
 * Builds the byte payload of an outgoing EZSP unicast request in the constructor and keeps the
 * parts it was built from. The payload holds, in order, the message type, the 16-bit destination,
 * an APS frame (profile, cluster, endpoints, options, group, sequence), a message tag and the
 * length-prefixed frame bytes, with 16-bit values written little-endian. The constructor also
 * fetches the command ids the frame can generate, so isValidResponseCommand can filter replies.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLUtils;

/**
 * EZSP message that represents a unicast command outgoing message.
 */
public class UnicastCommand extends EZSPMessage {

    private final byte type;
    private final short indexOrDestination;
    private final ApsFrame apsFrame;
    private final byte messageTag;
    private final byte messageContents[];

    private final int validResponseCommandIds[];

    public UnicastCommand(byte sequence, byte type, short indexOrDestination, byte srcEp, byte destEp, short clusterId, short profileId, short options, Frame frame, byte protocolVersion) {
        // The null payload handed to the superclass is replaced by the array built below.
        super(sequence, (byte) 0, 52, null, protocolVersion);
        this.type = type;

        this.indexOrDestination = indexOrDestination;

        // The group id is always 0, and the APS sequence reuses the EZSP sequence; messageTag
        // below is that same sequence byte.
        this.apsFrame = new ApsFrame(profileId, clusterId, srcEp, destEp, options, (short) 0, sequence);
        this.messageTag = sequence;
        // The fixed part is 16 bytes (1+2+2+2+1+1+2+2+1+1+1), so a 3-byte ZCL frame gives a
        // 19-byte payload with the frame at offsets 16..18.
        this.payload = new byte[1 + 2 + 2 + 2 + 1 + 1 + 2 + 2 + 1 + 1 + 1 + frame.getFrameData().length];
        this.payload[0] = type;

        EmberUtils.write16BitLitlleEndian(indexOrDestination, this.payload, 1);

        EmberUtils.write16BitLitlleEndian(apsFrame.getProfileId(), this.payload, 3);
        EmberUtils.write16BitLitlleEndian(apsFrame.getClusterId(), this.payload, 5);
        this.payload[7] = apsFrame.getSourceEndpoint();
        this.payload[8] = apsFrame.getDestinationEndpoint();
        EmberUtils.write16BitLitlleEndian(apsFrame.getOptions(), this.payload, 9);
        EmberUtils.write16BitLitlleEndian(apsFrame.getGroupId(), this.payload, 11);
        this.payload[13] = sequence;

        this.payload[14] = messageTag;
        // Only the low 8 bits of the frame length fit in this single byte, while the arraycopy
        // below copies every frame byte.
        this.payload[15] = (byte) frame.getFrameData().length;

        System.arraycopy(frame.getFrameData(), 0, this.payload, 16, frame.getFrameData().length);
        this.messageContents = frame.getFrameData();

        // Masking with 0xFFFF turns the signed shorts into 0..65535, so a cluster id of (short)
        // 0x8001 is looked up as 32769 rather than a negative number.
        validResponseCommandIds = ZCLUtils.getGeneratedCommandIds(Activator.zclMetaDataService, profileId & 0xFFFF, clusterId & 0xFFFF, frame);
    }

    /**
     * With no list of expected ids (null), any command id is accepted; otherwise only ids in the
     * list are.
     */
    public boolean isValidResponseCommand(int commandId) {
        if (validResponseCommandIds != null) {
            return ByteUtils.contains(commandId, validResponseCommandIds);
        }

        return true;
    }

    /**
     *
     *
     * @return byte Returns the type.
     */
    public byte getType() {
        return type;
    }

    /**
     *
     *
     * @return short Returns the indexOrDestination.
     */
    public short getIndexOrDestination() {
        return indexOrDestination;
    }

    /**
     *
     *
     * @return ApsFrame Returns the apsFrame.
     */
    public ApsFrame getApsFrame() {
        return apsFrame;
    }

    /**
     *
     *
     * @return byte Returns the messageTag.
     */
    public byte getMessageTag() {
        return messageTag;
    }

    /**
     *
     *
     * @return byte[] Returns the messageContents.
     */
    public byte[] getMessageContents() {
        return messageContents;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("UnicastCommand");
        builder.append("\n");
        builder.append("\tOutgoing Message Type: 0x");
        // The masks make negative bytes and shorts print as unsigned hex, e.g. type (byte) 0x80 as
        // 80 rather than a sign-extended value.
        builder.append(ByteUtils.toHexString(getType() & 0xFF));
        builder.append("\n");
        builder.append("\tIndex or Destination: 0x");
        builder.append(ByteUtils.toHexString(getIndexOrDestination() & 0xFFFF));
        builder.append("\n");
        builder.append("\tAps Frame: ");
        builder.append(getApsFrame() != null ? getApsFrame().toString() : "null");
        builder.append("\n");
        builder.append("\tMessage Tag: 0x");
        builder.append(ByteUtils.toHexString(getMessageTag() & 0xFF));
        builder.append("\n");
        builder.append("\tMessage Contents: ");
        builder.append(ByteUtils.bytesToHexString(getMessageContents()));

        return builder.toString();
    }
}
