package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Opcode;

/**
 * Instances of this class represent Pong (have specific data type) frames.
 */
public final class PongFrame extends Frame
{
	private static final byte FRAME_FIRST_BYTE = (byte) (0x80 | Opcode.FRAME_TYPE_PONG.getValue());
	
	/**
	 * Constructor with a single parameter.
	 * The bytes are set with reference to the provided one.
	 *
	 * @param bytes
	 * 		payload bytes
	 * @throws IllegalArgumentException
	 * 		when bytes is null
	 */
	public PongFrame(final byte[] bytes)
	{
		super(Opcode.FRAME_TYPE_PONG,
			  FRAME_FIRST_BYTE);
		ArgumentsValidator.validateParameter("bytes", bytes);
		
		// The array is kept by reference, not copied; a pong echoing a ping's payload may
		// therefore share the ping's array.
		this.bytes = bytes;
	}
	
	@Override
	public String toString()
	{
		return "PongFrame{" + super.toString() + "}";
	}
}
