package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.Opcode;

/**
 * The base of all WebSockets frames which are visible in this package export.
 */
public class Frame
{
	private final boolean fin;
	private final Opcode opcode;
	private final byte frameFirstByte;
	/**
	 * Set by each subclass constructor after super(); left null until then, and toString would
	 * throw on a null array.
	 */
	protected byte[] bytes;
	
	public static final String UTF_8 = "UTF-8";
	
	/**
	 * Constructor with two parameters; the frame is always final.
	 *
	 * @param opcode
	 * 		the opcode for the WebSocket frame
	 * @param frameFirstByte
	 * 		the first byte for the WebSocket frame
	 */
	public Frame(final Opcode opcode,
				 final byte frameFirstByte)
	{
		// This constructor ignores the FIN bit inside frameFirstByte; callers must pass a byte
		// that agrees with fin being true.
		this.fin = true;
		this.opcode = opcode;
		this.frameFirstByte = frameFirstByte;
	}
	
	/**
	 * Constructor with two parameters.
	 *
	 * @param fin
	 * 		the FIN bit is used to indicate whether the current frame is final or not
	 * @param opcode
	 * 		the opcode for the WebSocket frame
	 */
	public Frame(final boolean fin,
				 final Opcode opcode)
	{
		this.fin = fin;
		this.opcode = opcode;
		
		int firstByte = opcode.getValue();
		
		if (fin)
		{
			// 0x80 is the FIN bit in the high position; the opcode fills the low bits. Example: a
			// final text frame with opcode 1 gives 10000001.
			frameFirstByte = (byte) (0x80 | firstByte);
		}
		else
		{
			frameFirstByte = (byte) firstByte;
		}
	}
	
	/**
	 * Returns the first byte of this WebSockets data frame.
	 *
	 * @return the first byte of this WebSockets data frame
	 */
	public final byte getFrameFirstByte()
	{
		return frameFirstByte;
	}
	
	/**
	 * Returns the bytes of this WebSockets data frame.
	 *
	 * @return the bytes of this WebSockets data frame or null if no binary data is used
	 */
	public final byte[] getBytes()
	{
		return bytes;
	}
	
	/**
	 * Returns the Opcode enum value for this WebSockets data frame.
	 *
	 * @return the Opcode enum value for this WebSockets data frame
	 */
	public Opcode getOpcode()
	{
		return opcode;
	}
	
	@Override
	public String toString()
	{
		// Masking with 0xFF avoids the sign extension of negative bytes, and padding to 8 shows
		// all bits, e.g. 00001001 for opcode 9 without FIN.
		final String frameFirstByteText = String.format("%8s", Integer.toBinaryString(frameFirstByte & 0xFF)).replace(' ', '0');
		
		return "Frame{" +
			   "fin=" + fin +
			   ", opcode=" + opcode.getDescription() +
			   ", bytesLength=" + bytes.length +
			   ", frameFirstByte=" + frameFirstByteText + '}';
	}
}
