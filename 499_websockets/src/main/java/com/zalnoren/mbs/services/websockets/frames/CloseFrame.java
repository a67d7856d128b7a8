package com.zalnoren.mbs.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.Opcode;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;

import java.io.UnsupportedEncodingException;

/**
 * Instances of this class represent Close (have specific data type) frames.
 */
public final class CloseFrame extends Frame
{
	private final Code code;
	private final String reason;
	
	private static final int CODE_BYTES_LENGTH = 2;
	/**
	 * 0x80 sets the FIN bit; close frames are never fragmented, so the first byte is fixed for
	 * every instance.
	 */
	private static final byte FRAME_FIRST_BYTE = (byte) (0x80 | Opcode.FRAME_TYPE_CLOSE.getValue());
	
	/**
	 * Constructor with two parameters.
	 * Every WebSockets data frame which reports closing must contain some of the Close Codes defined in {@link Code}.
	 * Optionally a reason text may be reported too.
	 *
	 * @param code
	 * 		the close status code
	 * @param reason
	 * 		the status reason (encoded in UTF-8, may not be null)
	 * @throws IllegalArgumentException
	 * 		when code or reason is null
	 * @throws ServerException
	 * 		when the reason exceeds 123 characters
	 * @throws java.io.UnsupportedEncodingException
	 * 		if the "UTF-8" charset is not supported
	 */
	public CloseFrame(final Code code,
					  final String reason) throws UnsupportedEncodingException
	{
		// The fixed first byte makes this frame always final regardless of any fragmentation
		// state.
		super(Opcode.FRAME_TYPE_CLOSE,
			  FRAME_FIRST_BYTE);
		ArgumentsValidator.validateParameter("code", code);
		ArgumentsValidator.validateParameter("reason", reason);
		
		this.code = code;
		this.reason = reason;
		// Can throw ServerException from getReasonBytes before the payload is set, so no frame
		// escapes with a reason that is too long.
		this.bytes = createByteArrayWithCodeAndReason();
	}
	
	/**
	 * Constructor with a single parameter.
	 * Every WebSockets data frame which reports closing must contain some of the Close Codes defined in {@link Code}.
	 *
	 * @param code
	 * 		the close status code
	 * @throws IllegalArgumentException
	 * 		when the code parameter is null
	 */
	public CloseFrame(final Code code)
	{
		super(Opcode.FRAME_TYPE_CLOSE,
			  FRAME_FIRST_BYTE);
		ArgumentsValidator.validateParameter("code", code);
		
		this.code = code;
		// A null reason marks the code-only form; getReason then returns null and toString prints
		// reason='null'.
		this.reason = null;
		this.bytes = createByteArrayWithCode();
	}
	
	/**
	 * No parameters constructor.
	 * Always using the {@link Code#NORMAL_CLOSE} for the Close code.
	 * There is no reason text reported in this case.
	 */
	public CloseFrame()
	{
		this(Code.NORMAL_CLOSE);
	}
	
	/**
	 * Returns the close code of this WebSockets data frame.
	 *
	 * @return the close code of this WebSockets data frame
	 */
	public Code getCode()
	{
		return code;
	}
	
	/**
	 * Returns the reason for the close code.
	 *
	 * @return the reason for the close code (null is possible value when no reason has been reported)
	 */
	public String getReason()
	{
		return reason;
	}
	
	private byte[] createByteArrayWithCodeAndReason() throws UnsupportedEncodingException
	{
		final byte[] reasonBytes = getReasonBytes();
		final int codeNumber = code.getCode();
		
		// An empty reason gives the same two-byte payload as the code-only constructor.
		if (reasonBytes.length == 0)
		{
			final byte[] arr = new byte[CODE_BYTES_LENGTH];
			addCodeBytes(arr,
						 codeNumber);
			
			return arr;
		}
		else
		{
			// Layout is the two code bytes followed by the UTF-8 reason bytes starting at index 2.
			final byte[] bytes = new byte[CODE_BYTES_LENGTH + reasonBytes.length];
			
			addCodeBytes(bytes,
						 codeNumber);
			System.arraycopy(reasonBytes,
							 0,
							 bytes, CODE_BYTES_LENGTH,
							 reasonBytes.length);
			
			return bytes;
		}
	}
	
	private byte[] createByteArrayWithCode()
	{
		final int codeNumber = code.getCode();
		
		final byte[] arr = new byte[CODE_BYTES_LENGTH];
		addCodeBytes(arr,
					 codeNumber);
		
		return arr;
	}
	
	// writes the close code as two big-endian bytes
	private void addCodeBytes(final byte[] arr,
							  final int code)
	{
		// Example: code 1000 gives 1000/256 = 3 and 1000%256 = 232, the bytes 0x03 0xE8. Codes
		// above 65535 would not fit in two bytes.
		arr[0] = (byte) (code / 256);
		arr[1] = (byte) (code % 256);
	}
	
	private byte[] getReasonBytes() throws UnsupportedEncodingException
	{
		// The limit counts UTF-16 chars, not encoded bytes, so non-ASCII text of 123 chars can
		// encode to more than 123 bytes.
		if (reason.length() > 123)
		{
			throw new ServerException("Too long reason text: " + reason.length() + " .The maximum length is 123 characters!");
		}
		
		return reason.getBytes(UTF_8);
	}
	
	@Override
	public String toString()
	{
		return "CloseFrame{" + super.toString() + " , code=" + code + ", reason='" + reason + '\'' + '}';
	}
}
