package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Opcode;

import java.io.UnsupportedEncodingException;

/**
 * Instances of this class represent Continuation Text (data type of String) frames.
 */
public final class ContinuationTextFrame extends Frame
{
	private final String text;
	
	/**
	 * Constructor with two parameters.
	 *
	 * @param fin
	 * 		the FIN bit, indicating whether this frame is final
	 * @param text
	 * 		the text content
	 * @throws IllegalArgumentException
	 * 		when text is null
	 * @throws java.io.UnsupportedEncodingException
	 * 		if the "UTF-8" charset is not supported
	 */
	public ContinuationTextFrame(final boolean fin,
								 final String text) throws UnsupportedEncodingException
	{
		// Uses the continuation opcode, so the frame only makes sense after an earlier non-final
		// text frame.
		super(fin,
			  Opcode.FRAME_TYPE_CONTINUATION);
		ArgumentsValidator.validateParameter("text", text);
		
		this.text = text;
		// Encoded once at construction; getBytes returns this array, while getText returns the
		// original string. An empty string gives an empty payload.
		this.bytes = text.getBytes(UTF_8);
	}
	
	/**
	 * Returns the String representation of the text of this data frame.
	 *
	 * @return the String representation of the text of this data frame
	 */
	public String getText()
	{
		return text;
	}
	
	@Override
	public String toString()
	{
		return "ContinuationTextFrame{" + super.toString() + '}';
	}
}
