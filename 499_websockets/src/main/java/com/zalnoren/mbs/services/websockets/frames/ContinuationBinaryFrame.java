package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Opcode;

/**
 * Instances of this class represent Continuation Binary (data type of buffered byte array) frames.
 */
public final class ContinuationBinaryFrame extends Frame
{
	/**
	 * Constructor with four parameters.
	 *
	 * @param fin
	 * 		the FIN bit, indicating whether this frame is final
	 * @param bytes
	 * 		payload bytes
	 * @param off
	 * 		the start offset of the data.
	 * @param len
	 * 		the number of bytes that are copied.
	 * @throws IllegalArgumentException
	 * 		when bytes, off or len are invalid
	 */
	public ContinuationBinaryFrame(final boolean fin,
								   final byte[] bytes,
								   final int off,
								   final int len)
	{
		super(fin,
			  Opcode.FRAME_TYPE_CONTINUATION);
		// Checked before the copy so an out-of-range off or len fails with the validator's
		// exception rather than an ArrayIndexOutOfBoundsException.
		ArgumentsValidator.validateBinaryParameters(bytes,
								 off,
								 len);
		
		// Unlike BinaryFrame, the payload is a private copy of the range, so the caller may reuse
		// its buffer afterwards.
		final byte[] dest = new byte[len];
		System.arraycopy(bytes,
						 off,
						 dest,
						 0, dest.length);
		
		this.bytes = dest;
	}
	
	@Override
	public String toString()
	{
		return "ContinuationBinaryFrame{" + super.toString() + '}';
	}
}
