package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Opcode;

/**
 * Instances of this class represent Binary (data type of buffered byte array) frames.
 */
public final class BinaryFrame extends Frame
{
	/**
	 * Constructor with single parameter.
	 * By default will be always with FIN bit set (the bit indicating that the current frame is final).
	 *
	 * @param bytes
	 * 		payload bytes
	 * @throws IllegalArgumentException
	 * 		when bytes is null
	 */
	public BinaryFrame(final byte[] bytes)
	{
		this(true, bytes);
	}
	
	/**
	 * Constructor with two parameters.
	 *
	 * @param fin
	 * 		the FIN bit, indicating whether this frame is final
	 * @param bytes
	 * 		payload bytes
	 * @throws IllegalArgumentException
	 * 		when bytes is null
	 */
	public BinaryFrame(final boolean fin, final byte[] bytes)
	{
		super(fin,
			  Opcode.FRAME_TYPE_BINARY);
		// Validation runs after super(), so a null array fails only once the base fields are
		// already set.
		ArgumentsValidator.validateParameter("bytes", bytes);
		
		// The array is stored by reference, not copied, so later changes by the caller to it also
		// change this frame's payload.
		this.bytes = bytes;
	}
	
	@Override
	public String toString()
	{
		return "BinaryFrame{" + super.toString() + '}';
	}
}
