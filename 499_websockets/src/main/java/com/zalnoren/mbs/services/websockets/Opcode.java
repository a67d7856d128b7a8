package com.zalnoren.mbs.services.websockets;

import com.zalnoren.mbs.services.websockets.exceptions.ProtocolErrorException;

/**
 * Represents value used to identify the basic type of Data and Control frames.
 * <p>
 * <b>Data</b>
 * </p>
 * <p>
 * Data frames carry application-layer and/or extension-layer data. The opcodes
 * denote the following data types:
 * </p>
 * <p>
 * <i>0x0 denotes a continuation frame of the <tt>BinaryMessage</tt> fragment;
 * </i>
 * </p>
 * <p>
 * <i>0x1 denotes a text frame of the <tt>TextMessage</tt>;</i>
 * </p>
 * <p>
 * <i>0x2 denotes a binary frame of the <tt>BinaryMessage</tt>;</i>
 * </p>
 * <p>
 * <i>0x3-7 reserved for further non-control frames</i>
 * </p>
 * <p>
 * <b>Control</b>
 * </p>
 * <p>
 * Control frames are identified by opcodes where the most significant bit of
 * the opcode is <code>1</code>. Currently defined opcodes for control frames
 * include the following:
 * </p>
 * <p>
 * <i>0x8 denotes a close frame;</i>
 * </p>
 * <p>
 * <i>0x9 denotes a ping frame;</i>
 * </p>
 * <p>
 * <i>0xA denotes a pong frame;</i>
 * </p>
 * <p>
 * <i>0xB-F reserved for further control frames.</i>
 * </p>
 */

public enum Opcode {

    /** Frame type <code>continuation</code>, pointed out with <code>0x0</code> value. */
    FRAME_TYPE_CONTINUATION(0x00, "Continuation frame"),

    /** Frame type <code>text</code>, pointed out with <code>0x1</code> value. */
    FRAME_TYPE_TEXT(0x01, "Text frame"),

    /** Frame type <code>binary</code>, pointed out with <code>0x2</code> value. */
    FRAME_TYPE_BINARY(0x02, "Binary frame"),

    /** Frame type <code>close</code>, pointed out with <code>0x8</code> value. */
    FRAME_TYPE_CLOSE(0x08, "Close frame"),

    /** Frame type <code>ping</code>, pointed out with <code>0x9</code> value. */
    FRAME_TYPE_PING(0x09, "Ping frame"),

    /** Frame type <code>pong</code>, pointed out with <code>0xA</code> value. */
    FRAME_TYPE_PONG(0x0A, "Pong frame");

    /**
     * Auxiliary value used for keeping the 'value' of each frame type.
     */
    private final int value;

    /**
     * Auxiliary String keeping the 'description' of the specific frame type.
     * This description is used for generating 'sensible' and intelligible error
     * messages. Most important is that these strings are well-understandable.
     */
    private final String description;

    /**
     * Defining enum with the specific value and description for the type.
     * Creating enum types with auxiliary value and description for the specific
     * frame type.
     */
    Opcode(final int value, final String description) {
        // value is the number matched by getOpcodeFor. Keep the two in step when adding a
        // constant.
        this.value = value;
        this.description = description;
    }

    /**
     * Getting the value of the frame which is used for encoding and decoding
     * the frames. Returning an <code>int</code> value of the opcode.
     * 
     * @return an <code>int</code> and returns the <code>value</code> field.
     */
    public int getValue() {
        return value;
    }

    /**
     * Getting the 'description' of the frame type. Returning an
     * <code>String</code> value of the descriptions, which are well-formed
     * texts.
     * 
     * @return a <code>String</code> and returns the <code>description</code>
     *         field.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Finding the specific opcode for the specified frame type.
     * 
     * @param frameType
     *            the opcode value of the frame.
     * @return the opcode for the value.
     * @throws ProtocolErrorException if the value is not a supported frame type.
     */
    public static Opcode getOpcodeFor(final int frameType) {
        // Only the six opcodes declared above are accepted. The reserved ranges 0x3-0x7 and
        // 0xB-0xF fall to the default branch.
        switch (frameType) {
        case 0x00:
            return Opcode.FRAME_TYPE_CONTINUATION;
        case 0x01:
            return Opcode.FRAME_TYPE_TEXT;
        case 0x02:
            return Opcode.FRAME_TYPE_BINARY;
        case 0x08:
            return Opcode.FRAME_TYPE_CLOSE;
        case 0x09:
            return Opcode.FRAME_TYPE_PING;
        case 0x0A:
            return Opcode.FRAME_TYPE_PONG;
        default:
            // An unsupported value is reported as a ProtocolErrorException carrying PROTOCOL_ERROR
            // (1002), so callers can close the connection with that status. The value is printed
            // as at least two upper-case hex digits.
            throw new ProtocolErrorException("Unsupported frame type: " + String.format("%02X", frameType & 0xFFFFF), //$NON-NLS-1$ //$NON-NLS-2$
                    Code.PROTOCOL_ERROR);
        }
    }
}
