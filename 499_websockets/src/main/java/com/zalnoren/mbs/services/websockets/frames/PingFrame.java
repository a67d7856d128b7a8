package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Opcode;

/**
 * Instances of this class represent Ping (have specific data type) frames.
 */
public final class PingFrame extends Frame
{
	private static final byte FRAME_FIRST_BYTE = (byte) (0x80 | Opcode.FRAME_TYPE_PING.getValue());
	
	/**
	 * Constructor with a single parameter.
	 * The bytes is set with reference to the provided one.
	 *
	 * @param bytes
	 * 		payload bytes
	 * @throws IllegalArgumentException
	 * 		when bytes is null
	 */
	public PingFrame(final byte[] bytes)
	{
		super(Opcode.FRAME_TYPE_PING,
			  FRAME_FIRST_BYTE);
		ArgumentsValidator.validateParameter("bytes", bytes);
		
		// The array is kept by reference, not copied, so the caller must not change it after
		// handing it over.
		this.bytes = bytes;
	}
	
	@Override
	public String toString()
	{
		return "PingFrame{" + super.toString() + "}";
	}
}
