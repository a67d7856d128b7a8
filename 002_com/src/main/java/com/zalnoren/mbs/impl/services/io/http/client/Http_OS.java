/*
 * Buffers a request body in memory and sends it after the request line and headers. Each write
 * first calls conn.checkNotConnected and then appends to data, which grows as needed. flush()
 * hands control to conn.connect(true). writeRequest() builds the request line and headers from the
 * connection's method, URI and header map, then writes them and the buffered body to out in one
 * flush.
 */
package com.zalnoren.mbs.impl.services.io.http.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

class Http_OS extends OutputStream 
{
	HttpClientConnection conn;
	OutputStream out;
	
	byte[] data = null;
	/**
	 * Set to false whenever a write replaces data with a larger array.
	 */
	boolean fromPool = true;
	int count = 0;
	
	static final char CR = '\r';
	static final char LF = '\n';
	static final byte[] CRLF = {(byte) CR, (byte) LF};
	
	public Http_OS(HttpClientConnection conn) 
	{
		this.conn = conn;
		data = new byte[2048];
	}

	
	public synchronized void write(int b) throws IOException 
	{
		conn.checkNotConnected();
		int newcount = count + 1;
		if (newcount > data.length)
		{
			// At least doubles the buffer: with 2048 bytes full, one more byte gives 4096, while a
			// single larger write gets exactly newcount.
			byte[] newbuf = new byte[Math.max(data.length << 1, newcount)];
			System.arraycopy(data, 0, newbuf, 0, count);
			fromPool = false;
			data = newbuf;
		}
		data[count] = (byte) b;
		count = newcount;
	}

	
	public void write(byte[] b) throws IOException 
	{
		write(b, 0, b.length);
	}

	
	public synchronized void write(byte[] b, int off, int len) throws IOException 
	{
		conn.checkNotConnected();
		// The off + len < 0 test catches int overflow when the sum wraps past Integer.MAX_VALUE.
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) 
		{
			throw new IndexOutOfBoundsException();
		} 
		else if (len == 0)
		{
			return;
		}
		int newcount = count + len;
		if (newcount > data.length)
		{
			byte[] newbuf = new byte[Math.max(data.length << 1, newcount)];
			System.arraycopy(data, 0, newbuf, 0, count);
			fromPool = false;
			data = newbuf;
		}
		System.arraycopy(b, off, data, count, len);
		count = newcount;
	}
	
	
	public void flush() throws IOException
	{
		conn.connect(true);
	}
	
	boolean writeRequest(boolean retry) throws IOException 
	{
		StringBuffer cb = new StringBuffer(200);
		cb.append(conn.reqMethod).append(" "); // method
		cb.append(conn.uri.getPath());
	
		if (conn.uri.getQuery() != null)
		{
			cb.append('?').append(conn.uri.getQuery());
		}

		if (conn.uri.getFragment() != null)
		{
			cb.append('#').append(conn.uri.getFragment());
		}
		cb.append(" ").append("HTTP/1.1")
				.append(CR).append(LF);

		// The port is appended to Host only when s_port is set.
		conn.headers.put("Host", conn.host  + ((conn.s_port == null) ? "" : (":" + conn.s_port))); // host

		if (conn.useProxy)
		{
			conn.headers.put("Proxy-Connection", "keep-alive");
		}

		// Headers are sent in the map's iteration order, and each value is cast to String.
		Iterator keys = conn.headers.keySet().iterator();
		String key = null;
		while (keys.hasNext()) 
		{
			cb.append((key = (String) keys.next())); 
			cb.append(": ");
			cb.append((String) conn.headers.get(key));
			cb.append(CR).append(LF);
		}
		cb.append(CR).append(LF); // end of headers
		// getBytes() encodes the header text with the platform default charset.
		byte[] request = cb.toString().getBytes();
		try 
		{
			out.write(request);
			if (count > 0)
			{
				out.write(data, 0, count);
			}
			out.flush();
			return true;
		}
		catch (IOException ioException) 
		{
			// On a retry the connection is reopened and false is returned, so the caller can send
			// again; otherwise the failure is rethrown.
			if (retry) 
			{
				conn.reconnect();
				return false;
			}
			conn.reconnect = true;
			throw ioException;
		}
	}

	public void close()
	{
		conn.close();
	} 

	protected void finalize()
	{
		close();
	}
}
