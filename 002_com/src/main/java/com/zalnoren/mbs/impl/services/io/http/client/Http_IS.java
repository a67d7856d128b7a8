/*
 * Delivers an HTTP response body from the connection's input stream. It either decodes chunked
 * transfer encoding or counts down conn.dataRemaining for a body of known length. In chunked mode,
 * len tracks the bytes left in the current chunk, and fill() reads the next size line whenever len
 * reaches zero. A read failure sets conn.reconnect before rethrowing.
 */
package com.zalnoren.mbs.impl.services.io.http.client;

import java.io.IOException;
import java.io.InputStream;

class Http_IS extends InputStream
{
	HttpClientConnection conn;
	InputStream in;
	boolean chunked = false;
	boolean eof = false; 
	boolean first = true; 
	/**
	 * Unread bytes of the current chunk; used only when chunked is true.
	 */
	int len;
	
	public Http_IS(HttpClientConnection conn, InputStream in) 
	{
		this.conn = conn;
		this.in = in;
	}

	
	public void close() 
	{
		conn.close();
	}

	
	public int read() throws IOException 
	{
		if (chunked)
		{
			if (eof) 
			{
				return -1;
			}
			if (len == 0)
			{
				fill();
			}
			// Checked again because fill() leaves len at zero when it reaches the zero-size chunk
			// or the end of input.
			if (len == 0)
			{
				return -1;
			}
			len--;
			return in.read();
		} 
		else if (conn.dataRemaining == 0)
		{
			return -1;
		}
		try
		{
			int read = in.read();
			conn.dataRemaining--;
			return read;
		}
		catch (IOException ioException)
		{
			conn.reconnect = true;
			throw ioException;
		}
	}

	
	public int read(byte[] buff, int off, int length) throws IOException 
	{
		try
		{
			if (chunked) 
			{
				if (eof)
				{
					return -1;
				}
				if (len == 0)
				{
					fill();
				}
				if (len == 0)
				{
					return -1;
				}
				// Caps the read at the rest of the chunk, so the chunk's trailing CRLF and the
				// next size line stay unread; with len 5 and length 100, at most 5 bytes are
				// requested.
				length = (len > length) ? length : len;
				length = in.read(buff, off, length);
				len -= length;
				return length;
			} 
			else if (conn.dataRemaining == 0)
			{
				return -1;
			}
			int read = in.read(buff, off, length);
			conn.dataRemaining -= read;
			return read;
		}
		catch (IOException ioException) 
		{
			conn.reconnect = true;
			throw ioException;
		}
	}

	
	public int available() 
	{
		if (chunked)
		{
			if (eof)
			{
				return 0;
			}
			if (len == 0) 
			{
				try 
				{
					fill();
				}
				catch (IOException ignore)
				{
				}
			}
			return len;
		}
		return conn.dataRemaining;
	}
	
	// reads the next chunk size line; after the first chunk the CRLF ending the previous chunk is skipped first
	void fill() throws IOException 
	{
		StringBuffer cb = new StringBuffer(120);
		eof = !conn.readLine(cb) || cb.length() == 0;
		if (first) 
		{
			first = false;
		}
		else 
		{
			cb.setLength(0);
			eof = !conn.readLine(cb) || cb.length() == 0;  
		}
		if (!eof) 
		{
			// The size is hexadecimal, so a line "1a" gives 26, while a non-hex line throws
			// NumberFormatException.
			int dataLen = Integer.parseInt(cb.toString().trim(), 16);
			if (dataLen < 0)
			{
				conn.reconnect = true;
				throw new IOException("Bad chunk size: " + dataLen);
			}
			if (eof = (dataLen == 0))
			{
				// Consumes the line after the zero-size chunk, which ends the body when no
				// trailers follow.
				conn.readLine(cb);
			}
			else
			{
				len = dataLen;
			}
		}
	}
}
