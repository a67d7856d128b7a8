/*
 * Holds one Z-Wave application command (command class, command ID and parameter bytes) together
 * with how it travels: source and target node IDs, channels, TX and RX option masks, security
 * level and a CRC16 flag. Static factories choose one of the constructors. Incoming and outgoing
 * messages are built from node IDs and an S2 security class. The deprecated factories are built
 * from ZWaveDevice objects and derive the broadcast, multicast and security fields from a target,
 * a target array or an RX mask. There are no setters, and every field except the two node IDs is
 * final. zwMessageToByteArray lays a message out as class, command and parameter bytes, and the
 * nested TXOption and RXOption classes hold the bit values used in the two masks.
 */
package com.zalnoren.mbs.services.zwave;

import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;
import com.zalnoren.mbs.services.zwave.util.Util;

/**
 * Representation of Z-Wave messages.
 *
 */
public class ZWaveMessage {
    /**
     * Command classes at or above this value are written by zwMessageToByteArray with a two-byte
     * class identifier; lower values take one byte.
     */
    private static final int COMMAND_FORMAT_EXTENDED_BOUNDARY = 0xF1;
    
    /**
     * The multi-targets message.
     * 
     * @deprecated Not anymore supported. Use {@link CCMultiCmd} class instead
     * for sending multi-targets messages.
     */
    @Deprecated
    private final ZWaveDevice[] targets;

    /**
     * The command class that the message belongs to.
     */
    private final int cmdClass;

    /**
     * The command ID that identifies the mesage.
     */
    private final int cmdId;

    /**
     * TX option mask.
     */
    private final int TXMask;

    /**
     * RX option mask.
     */
    private final int RXMask;

    /**
     * The parameters of the message.
     */
    private final byte[] parameters;

    /**
     * Allow check if message is broadcast.
     */
    private final boolean broadcast;

    /**
     * Allow check if message is multicast.
     */
    private final boolean multicast;

    /**
     * The target of the message.
     * @deprecated Not anymore supported. Use {@link #getTargetNodeId() } instead
     */
    @Deprecated
    private final ZWaveDevice target;

    /**
     * The source of the message.
     * @deprecated Not anymore supported. Use {@link #getSourceNodeId() } instead
     */
    @Deprecated
    private final ZWaveDevice source;
    
    /**
     * Indicates whether the security class used in creation of this message.
     */
    private final boolean isSecure;
    
    /**
     * Indicates source channel used by the mesasge.
     */
    private final int sourceChannel;
    
    /**
     * Indicates target channel used by the mesasge.
     */
    private final int targetChannel;
    
    /**
     * Indicates whether the message has CRC16 encapsulation.
     */
    private final boolean isCRC16;
    
    /**
     * The security level used in creation of this message.
     */
    private final CCSecurity2.SecurityClass securityLevel;
    
    /**
     * The ID of the node which has sent the mesage.
     */
    private int sourceNodeId = -1;
    
    /**
     * The ID of the node that should receive the message.
     */
    private int targetNodeId = -1;

    /**
     * Works like the receive constructor below but also records the sender's node ID. The
     * delegated call leaves sourceNodeId at its -1 default, so it has to be assigned afterwards.
     */
    private ZWaveMessage(ZWaveDevice source, int cmdClass, int cmdId, int rxMask,
            byte[] parameters, boolean isSecure, int sourceChannel, boolean isCRC16, int srcNodeId) {
        this(source, cmdClass, cmdId, rxMask, parameters, isSecure, sourceChannel, isCRC16);
        this.sourceNodeId = srcNodeId;
    }

    /**
     * Transmit-side constructor for the deprecated device-based factories. The RX mask and source
     * channel are fixed at 0, and the cast type depends on which targets are given.
     */
    protected ZWaveMessage(ZWaveDevice source, ZWaveDevice[] targets, ZWaveDevice target, 
                            int cmdClass, int cmdId, int TXMask, byte[] parameters,
                            boolean isSecure, boolean isCRC16, int targetChannel) {
        this.source = source;
        this.targets = targets;
        this.target = target;
        // Keeps getTargetNodeId usable for device-based messages; without a target device the ID
        // stays -1.
        this.targetNodeId = target != null ? target.getNodeID(): -1;
        this.cmdClass = cmdClass;
        this.cmdId = cmdId;
        this.TXMask = TXMask;
        this.parameters = parameters;
        // With no target and a null or empty target array, the message counts as broadcast. A
        // non-empty array without a single target makes it multicast. With a target, both flags
        // are false, so isSinglecast returns true.
        this.broadcast = (target == null && (targets == null || targets.length == 0));
        this.multicast = (target == null && targets != null && targets.length > 0);
        this.RXMask = 0;
        this.isCRC16 = isCRC16;
        this.isSecure = isSecure;
        this.sourceChannel = 0;
        this.targetChannel = targetChannel;
        // Only SECURITY_0 or NON_SECURE can come out of this boolean; other S2 classes need the
        // constructors that take a SecurityClass.
        if (isSecure) {
            this.securityLevel = CCSecurity2.SecurityClass.SECURITY_0;
        } else {
            this.securityLevel = CCSecurity2.SecurityClass.NON_SECURE;
        }
    }
    
    /**
     * Receive-side constructor for the deprecated createReceivedMessage factories. It keeps no
     * targets and sets the TX mask and target channel to 0.
     */
    protected ZWaveMessage(ZWaveDevice source, int cmdClass, int cmdId, int RXMask,
            byte[] parameters, boolean isSecure, int sourceChannel, boolean isCRC16) {
        this.source = source;
        this.targets = null;
        this.target = null;
        this.cmdClass = cmdClass;
        this.cmdId = cmdId;
        this.TXMask = 0;
        this.parameters = parameters;
        // The cast type is read from the RX status bits, matching
        // RXOption.RECEIVE_STATUS_TYPE_BROAD (0x04) and RECEIVE_STATUS_TYPE_MULTI (0x08). For
        // example, an RX mask of 0x06 gives broadcast true and multicast false, with the extra
        // 0x02 being the low-power bit.
        this.broadcast = ((RXMask & 0x04) == 0x04);
        this.multicast = ((RXMask & 0x08) == 0x08);
        this.RXMask = RXMask;
        this.isSecure = isSecure;
        this.sourceChannel = sourceChannel;
        this.isCRC16 = isCRC16;
        this.targetChannel = 0;
        
        if (isSecure) {
            this.securityLevel = CCSecurity2.SecurityClass.SECURITY_0;
        } else {
            this.securityLevel = CCSecurity2.SecurityClass.NON_SECURE;
        }
    }
    
    /**
     * Constructor for incoming messages built from node IDs. The target node ID is fixed at 1,
     * multicast is always false and no device objects are kept.
     */
    protected ZWaveMessage(int srcNodeId, int cmdClass, int cmdId, CCSecurity2.SecurityClass level, byte[] parameters,
                            int sourceChannel, boolean isBroadcast, boolean isCRC16) {
        this.sourceNodeId = srcNodeId;
        this.targetNodeId = 1;
        this.source = null;
        this.targets = null;
        this.target = null;
        this.cmdClass = cmdClass;
        this.cmdId = cmdId;
        this.securityLevel = level;
        this.TXMask = 0;
        this.parameters = parameters;
        this.broadcast = isBroadcast;
        this.multicast = false;
        this.RXMask = 0;
        // isSecure is true only for SECURITY_0. Any other S2 class, or NON_SECURE, leaves it
        // false, so getSecurityLevel is needed to tell S2 levels apart.
        this.isSecure = level == CCSecurity2.SecurityClass.SECURITY_0;
        this.sourceChannel = sourceChannel;
        this.isCRC16 = isCRC16;
        this.targetChannel = 0;
    }
    
    /**
     * Constructor for outgoing messages built from node IDs. The source node ID is fixed at 1 and
     * both broadcast and multicast are false, so such a message always reports singlecast.
     */
    protected ZWaveMessage(int targetNodeId, int cmdClass, int cmdId, CCSecurity2.SecurityClass level, byte[] parameters, 
                            int targetChannel, boolean isCRC16, int txMask) {
        this.sourceNodeId = 1; 
        this.targetNodeId = targetNodeId;
        this.source = null;
        this.targets = null;
        this.target = null;
        this.cmdClass = cmdClass;
        this.cmdId = cmdId;
        this.securityLevel = level;
        this.TXMask = txMask;
        this.parameters = parameters;
        this.broadcast = false;
        this.multicast = false;
        this.RXMask = 0;
        this.sourceChannel = 0;
        this.targetChannel = targetChannel;
        this.isSecure = level == CCSecurity2.SecurityClass.SECURITY_0;
        this.isCRC16 = isCRC16;
    }
    
    /**
     * A message from this factory keeps a source node ID of -1; the overload with srcNodeId sets
     * it.
     */
    @Deprecated
    public static ZWaveMessage createReceivedMessage(ZWaveDevice source, int cmdClass, int cmdId,
            byte[] parameters, int RXMask, boolean isSecure, int sourceChannel, boolean isCRC16) {
        return new ZWaveMessage(source, cmdClass, cmdId, RXMask, parameters, isSecure,
                                    sourceChannel, isCRC16);
    }
    
    @Deprecated
    public static ZWaveMessage createReceivedMessage(ZWaveDevice source, int srcNodeId, int cmdClass, int cmdId,
                byte[] parameters, int RXMask, boolean isSecure, int sourceChannel, boolean isCRC16) {
        return new ZWaveMessage(source, cmdClass, cmdId, RXMask, parameters, isSecure,
                                    sourceChannel, isCRC16, srcNodeId);
    }
    
    /**
     * Factory for received commands built from node IDs; the parameter array is stored as given,
     * without a copy.
     */
    public static ZWaveMessage createIncomingMessage(int srcNodeId, int cmdClass, int cmdId, 
                CCSecurity2.SecurityClass level, byte[] parameters, int sourceChannel, boolean broadcast, boolean isCRC16) {
        return new ZWaveMessage(srcNodeId, cmdClass, cmdId, level, parameters, sourceChannel, broadcast, isCRC16);
    }

    /**
     * Factory for commands to send built from node IDs. channel becomes the target channel, and
     * TXMask is the OR of TXOption flags the caller passes.
     */
    public static ZWaveMessage createOutgoingMessage(int targetNodeId, int cmdClass, int cmdId, 
                CCSecurity2.SecurityClass level, byte[] parameters, int channel, boolean isCRC16, int TXMask) {
        return new ZWaveMessage(targetNodeId, cmdClass, cmdId, level, parameters, channel, isCRC16, TXMask);
    }
    
    /**
     * Serialises class, command and parameters into one array with no header or checksum. For
     * example, class 0x25, command 0x01 and parameters {0xFF} give {0x25, 0x01, 0xFF}, while class
     * 0xF102, command 0x03 and no parameters give {0xF1, 0x02, 0x03}.
     */
    public static byte[] zwMessageToByteArray(ZWaveMessage zwaveMessage) {
        int commandClass = zwaveMessage.getCmdClass();
        int commandId = zwaveMessage.getCmdId();
        byte[] zwPayload = zwaveMessage.getParameters();
        
        boolean cc22b = commandClass >= COMMAND_FORMAT_EXTENDED_BOUNDARY;
        
        // The size is the parameter length plus one byte for the command ID and one or two bytes
        // for the class; a null parameter array counts as zero length.
        byte[] data = new byte[(zwPayload == null ? 0 : zwPayload.length) + 2 + (cc22b ? 1 : 0)];
        
        int dataOff;
        
        if (cc22b) {
            // Byte casts keep only the low 8 bits, so an extended class is written high byte then
            // low byte, and any bits above the low 16 are dropped.
            data[0] = (byte)(commandClass >> 8);
            data[1] = (byte)(commandClass);
            data[2] = (byte)(commandId);
            dataOff = 3;
        } else {
            data[0] = (byte)(commandClass);
            data[1] = (byte)(commandId);
            dataOff = 2;
        }

        // Parameters start right after the header, at offset 2 or 3.
        if (zwPayload != null) System.arraycopy(zwPayload, 0, data, dataOff, zwPayload.length);
        
        return data;
    }
    
    @Deprecated
    public static ZWaveMessage createSinglecastMessage(ZWaveDevice target, int cmdClass, int cmdId,
                        int TXMask, byte[] parameters) {
        // Plain singlecast: not secure, no CRC16 and target channel 0.
        return new ZWaveMessage(null, null, target, cmdClass, cmdId, TXMask, parameters, false, false, 0);
    }
    
    
    @Deprecated
    public static ZWaveMessage createSinglecastMessage(ZWaveDevice target, int cmdClass, int cmdId,
                        int TXMask, byte[] parameters, boolean isSecure, boolean isCRC16, int targetChannel) {
        return new ZWaveMessage(null, null, target, cmdClass, cmdId, TXMask, parameters, isSecure, isCRC16, targetChannel);
    }

    @Deprecated
    public static ZWaveMessage createMulticastMessage(ZWaveDevice[] targets, int cmdClass, int cmdId,
            int TXMask, byte[] parameters) {
        // Under the constructor's flag rules, a null or empty targets array makes this a broadcast
        // rather than a multicast.
        return new ZWaveMessage(null, targets, null, cmdClass, cmdId, TXMask, parameters, false, false, 0);
    }
    
    @Deprecated
    public static ZWaveMessage createBroadcastMessage(int cmdClass, int cmdId, int TXMask, byte[] parameters) {
        // All three device arguments are null, so the message is broadcast and both node IDs stay
        // -1.
        return new ZWaveMessage(null, null, null, cmdClass, cmdId, TXMask, parameters, false, false, 0);
    }

    @Deprecated
    public static ZWaveMessage createResponseMessage(ZWaveMessage source, int cmdClass, int cmdId,
                        int TXMask, byte[] parameters) {
        // Addresses the request's sender and copies the request's security and CRC16 flags; the
        // request's source channel becomes the reply's target channel. If the request has no
        // source device, the reply has no target and is built as a broadcast.
        return new ZWaveMessage(null, null, source.getSource(), cmdClass, cmdId, TXMask, parameters,
                                source.isSecure, source.isCRC16, source.sourceChannel);
    }
    
    /**
     * True when neither flag is set. This covers every createOutgoingMessage result and every
     * createIncomingMessage result built with broadcast false.
     */
    public final boolean isSinglecast() {
        return !this.multicast && !this.broadcast;
    }
    
    public final boolean isMulticast() {
        return this.multicast;
    }
    
    public final boolean isBroadcast() {
        return this.broadcast;
    }
    
    public final ZWaveDevice getTarget() {
        return this.target;
    }
    
    public final ZWaveDevice[] getTargets() {
        return this.targets;
    }
    
    public final int getCmdClass() {
        return this.cmdClass;
    }
    
    public final int getCmdId() {
        return this.cmdId;
    }
    
    public final int getTXMask() {
        return this.TXMask;
    }
    
    /**
     * Returns the stored array itself, so changes made through it alter the message and its
     * serialised form.
     */
    public final byte[] getParameters() {
        return this.parameters;
    }
    
    public final ZWaveDevice getSource() {
        return this.source;
    }
    
    
    public int getRXMask() {
        return RXMask;
    }

    /**
     * For messages from the deprecated factories this is only SECURITY_0 or NON_SECURE; the
     * node-ID factories return whatever level was passed in.
     */
    public CCSecurity2.SecurityClass getSecurityLevel() {
        return this.securityLevel;
    }

    public int getSourceChannel() {
        return sourceChannel;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public boolean isCRC16() {
        return isCRC16;
    }

    public int getTargetChannel() {
        return targetChannel;
    }

    /**
     * Returns the ID of the node which has sent the mesage.
     * @return the ID of the Z-Wave node which has sent the message.
     */
    public int getSourceNodeId() {
        // This is 1 for createOutgoingMessage results and -1 for device-based messages that were
        // given no srcNodeId.
        return sourceNodeId;
    }

    /**
     * Returns the ID of the node that should receive the message.
     * @return the targeted ID of the Z-Wave node.
     */
    public int getTargetNodeId() {
        // This is 1 for createIncomingMessage results and -1 for received device-based messages or
        // when no target device was given.
        return targetNodeId;
    }
    
    @Override
    public String toString() {
        // The output format follows the first populated field, checked in this order: source
        // device, target device, target array, then node IDs.
        if (source != null) {
            return "ZWaveMessage{source=" + source.getNodeID() + 
                ", RXMask=" + RXMask + 
                ", cmdId=" + cmdId + 
                ", cmdClass=" + cmdClass + 
                ", parameters=" + (parameters == null ? null : Util.toHexString(parameters)) + 
                '}';
        } else if (this.target != null) {
            return "ZWaveMessage{"
                    + "TXMask=" + TXMask
                    + ", target=" + target.getNodeID()
                    + ", parameters=" + (parameters == null ? null : Util.toHexString(parameters))
                    + '}';
        } else if (this.targets != null) {
            return "ZWaveMessage{multi target message}";
        } else {
            // A device-based broadcast, such as one from createBroadcastMessage, has both IDs at
            // -1 and prints as invalid.
            if (this.targetNodeId == -1 && this.sourceNodeId == -1)
                return "ZWaveMessage{invalid}";
            else
                return "sourceNodeId= "+this.sourceNodeId+
                        "targetNodeId= "+this.targetNodeId+
                        " ,cmdId="+this.cmdId+", cmdClass="+this.cmdClass+", parameters="+(parameters == null ? null : Util.toHexString(parameters)) + '}';
        }
    }

    /**
     * Each value is a distinct bit, so options combine with OR into the TX mask; for example,
     * ACKNOWLEDGE | AUTO_ROUTE gives 0x05.
     */
    public static class TXOption {
        public static final int TX_OPTION_NONE = 0x00;
        public static final int TX_OPTION_ACKNOWLEDGE = 0x01;
        public static final int TX_OPTION_AUTO_ROUTE = 0x04;
        public static final int TX_OPTION_LOW_POWER = 0x02;
        public static final int TX_OPTION_NO_ROUTE = 0x10;
        public static final int TX_OPTION_EXPLORE = 0x20;
        public static final int TX_OPTION_NO_RETRANSMIT = 0x40;
    }

    /**
     * Bits of the RX status mask read by the receive-side constructor. Masking with
     * RECEIVE_STATUS_TYPE_MASK (0x0C) gives the cast type: 0x00 single, 0x04 broadcast, 0x08
     * multicast.
     */
    public static class RXOption {
        /**
         * Routed message, routed busy.
         */
        public static final int RECEIVE_STATUS_ROUTED_BUSY = 0x01;
        /**
         * Low Power. Sent at low output power level (Note: This bit will only be set
         * if the low output power level is greater than normal.).
         */
        public static final int RECEIVE_STATUS_LOW_POWER = 0x02;
        /**
         * Use this bit mask to determine transport type.
         */
        public static final int RECEIVE_STATUS_TYPE_MASK = 0x0C;
        /**
         * Single cast.
         */
        public static final int RECEIVE_STATUS_TYPE_SINGLE = 0x00;
        /**
         * Broad cast.
         */
        public static final int RECEIVE_STATUS_TYPE_BROAD = 0x04;
        /**
         * Multi cast.
         */
        public static final int RECEIVE_STATUS_TYPE_MULTI = 0x08;
        /**
         * Explore (reserved for future use).
         */
        public static final int RECEIVE_STATUS_FOREIGN_FRAME = 0x40;
    }
}
