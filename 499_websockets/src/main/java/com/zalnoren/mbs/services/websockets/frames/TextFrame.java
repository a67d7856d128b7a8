package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Opcode;

import java.io.UnsupportedEncodingException;

/**
 * Instances of this class represent Text (data type of String) frames.
 */
public final class TextFrame extends Frame
{
	private final String text;
	
	/**
	 * Constructor with a single parameter.
	 * By default will be always with FIN bit set (the bit indicating that the current frame is final).
	 *
	 * @param text
	 * 		the text content
	 * @throws IllegalArgumentException
	 * 		when text is null
	 * @throws java.io.UnsupportedEncodingException
	 * 		if the "UTF-8" charset is not supported
	 */
	public TextFrame(final String text) throws UnsupportedEncodingException
	{
		// Delegates with fin set to true, so a single frame carries the whole message.
		this(true,
			 text);
	}
	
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
	public TextFrame(final boolean fin,
					 final String text) throws UnsupportedEncodingException
	{
		super(fin,
			  Opcode.FRAME_TYPE_TEXT);
		ArgumentsValidator.validateParameter("text", text);
		
		this.text = text;
		// Encoded eagerly, so the UTF-8 error surfaces at construction, not when the frame is
		// sent. Payload length is the byte count, which can exceed text.length().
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
		return "TextFrame{" + super.toString() + '}';
	}
}
