/*
 * Runs HTTP requests over a plain socket that can stay open for later requests, with one
 * connection per URI string kept in a static cache guarded by a static lock. Callers first set the
 * method, headers and timeouts and write any body to the output stream. The first response
 * accessor or openInputStream then calls connect, which opens or reuses the socket, has the output
 * stream write the request and parses the status line and headers into maps. newRequest resets
 * per-request state and drains the unread body so the socket can carry the next request. close
 * marks the connection closed, closes the socket and drops it from the cache.
 */
package com.zalnoren.mbs.impl.services.io.http.client;

import com.zalnoren.mbs.services.io.connector.util.URI;
import com.zalnoren.util.text.DateFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpClientConnection 
{
	Http_IS in;
	InputStream socketIn;
	Http_OS out;
	Socket socket;
	
	/**
	 * reconnect is set when the response is HTTP/1.0, says "Connection: close", has a negative
	 * length, or a header read fails; newRequest then drops the socket. connected is set before
	 * the request is sent.
	 */
	boolean closed, reconnect = false, connected;
	URI uri;
	String uri_s;
	boolean useProxy = false;
	String host, s_port;
	int port;
	
	String reqMethod = GET;
	/**
	 * Request headers for the next request, cleared by newRequest.
	 */
	HashMap headers = new HashMap(5);
	
	int dataLength, dataRemaining;
	
	/**
	 * respHeaders is keyed by the lowercased header name; respHeadersList keeps names in
	 * first-seen order for index lookups.
	 */
	HashMap respHeaders;
	ArrayList respHeadersList;
	int respCode = -1;
	String respMsg = null;
	
	static HashMap connections = new HashMap();
	static Object synch = new Object();

	/**
	 * Returns the cached connection for this exact string unless it was closed, in which case a
	 * new one replaces it.
	 */
	public static HttpClientConnection getHttpConnection(String uri) throws IOException
	{
		HttpClientConnection conn = null;
		synchronized (synch)
		{
			conn = (HttpClientConnection) connections.get(uri);
			if (conn == null || conn.closed)
			{
				conn = new HttpClientConnection(uri);
				connections.put(uri, conn);
			}
		}
		return conn;
	}

	public HttpClientConnection(URI uri) throws IOException
	{
		this.uri = uri;
		uri_s = uri.toString();
		init();
	}
	
	public HttpClientConnection(String uri_s) throws IOException
	{
		this.uri_s = uri_s;
		this.uri = new URI(uri_s);
		init();
	}
	
	/**
	 * Only the "http" scheme passes, so "https" throws; a port of -1 becomes 80. The output stream
	 * exists before connecting so a body can be written first.
	 */
	void init() throws IOException
	{
		if (!"http".equals(uri.getScheme()))
		{
			throw new IOException("Bad protocol: "+ uri.getScheme());
		}
		host = uri.getHost();
		s_port = uri.getPort();
		port = uri.getPortNumber();
		if (port == -1)
		{
			port = 80;
		}
		out = new Http_OS(this);
	}
	

	public InputStream openInputStream() throws IOException 
	{
		connect(true);
		return in;
	}

	
	public DataInputStream openDataInputStream() throws IOException 
	{
		connect(true);
		return new DataInputStream(in);
	}

	
	/**
	 * Does not connect: bytes written before connect are counted in out.count, which connect sends
	 * as Content-Length.
	 */
	public OutputStream openOutputStream() throws IOException 
	{
		checkClosed();
		return out;
	}

	
	public DataOutputStream openDataOutputStream() throws IOException 
	{
		checkClosed();
		return new DataOutputStream(out);
	}

	
	public void close() 
	{
		// The flag is tested and set under this object's lock so only the first close does the
		// cleanup.
		synchronized (this) 
		{
			if (closed)
			{
				return;
			}
			closed = true;
		}
		close0();
		synchronized (synch)
		{
			connections.remove(uri_s);
		}
	}

	
	/**
	 * Leaves the closed flag alone, so a later connect opens a new socket.
	 */
	void close0()
	{
		if (socket != null)
		{
			try 
			{
				socket.close();
			} 
			catch (IOException ignore)
			{
			}
		}
		socket = null;
		in = null;
	}
	
	public void newRequest() throws IOException
	{
		synchronized (this) 
		{
			checkClosed();
			if (connected)
			{
				// The socket is closed here when the server will not keep it; the drain below then
				// runs only if the stream was kept.
				if (reconnect || (socket != null && !socket.isConnected()))
				{
					close0();
				}
				out.count = 0;
				if (in != null)
				{
					// drain the remaining body of the previous response
					byte[] b = new byte[2048];
					for (int read = 0; read != -1; read = in.read(b));
					// Resets the input stream's parse state so the next response starts fresh.
					in.chunked = in.eof = false;
					in.first = true;
					in.len = 0;
				}
			}
			headers.clear();
			respMsg = null;
			useProxy = false;
			connected = false;
		}
	}
	
	/**
	 * Used when the server sent nothing; connect(false) makes a second empty reply throw instead
	 * of retrying again.
	 */
	void reconnect() throws IOException
	{
		if (socket != null)
		{
			close0();
		}
		respMsg = null;
		connected = false;
		connect(false);
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	void checkClosed() throws IOException
	{
		if (closed)
		{
			throw new IOException("Connection is closed.");
		}
	}
	
	/**
	 * Method and headers may change only before the request is sent.
	 */
	void checkNotConnected() throws IOException
	{
		if (closed)
		{
			throw new IOException("Connection is closed.");
		}
		else if (connected)
		{
			throw new IOException("Connection is opened.");
		}
	}
	
	public static final String GET = "GET";
	public static final String HEAD = "HEAD";
	public static final String POST = "POST";
	
	static final String PROXY_PORT = "mbs.http.client.proxy.port";  // int
	static final String PROXY_HOST = "mbs.http.client.proxy.host";  // String
	static final String PROXY_ALWAYS = "mbs.http.client.proxy.always"; // false
	static String proxyHost;
	static int proxyPort;
	static boolean useAlwaysProxy;

	static {
		try
		{
			proxyHost = System.getProperty(PROXY_HOST);
			proxyPort = Integer.getInteger(PROXY_PORT, 80);
			useAlwaysProxy = Boolean.getBoolean(PROXY_ALWAYS);
		} 
		catch (Exception ignore)
		{
		}
	}
	
	void connect(boolean retry) throws IOException
	{
		checkClosed();
		// connected is set inside the lock before any I/O, so a second caller returns at once; the
		// catch below clears it on failure.
		synchronized (this)
		{
			if (connected)
			{
				return;
			}
			connected = true;
		}
		try
		{
			if (socket == null || !socket.isConnected())
			{
				socket = new Socket();
				InetSocketAddress address = null;
				// A proxy is used only when a host is set and the always flag is true.
				if (proxyHost != null && useAlwaysProxy)
				{
					address = new InetSocketAddress(proxyHost, proxyPort);
					useProxy = true;
				}
				else
				{
					address = new InetSocketAddress(host, port);
					useProxy = false;
				}
				try
				{
					socket.connect(address, connectTimeout);
				} 
				catch (IOException ex)
				{
					// If the proxy cannot be reached, the target host is tried directly.
					if (!useProxy)
					{
						throw ex;
					}
					socket = new Socket();
					socket.connect(new InetSocketAddress(host, port), connectTimeout);
					useProxy = false;
				}
				if (readTimeout > 0)
				{
					socket.setSoTimeout(readTimeout);
				}
			}
			try
			{
				// Streams are rebound on every connect, even on a reused socket, giving each
				// response a new input stream.
				out.out = socket.getOutputStream();
				in = new Http_IS(this, socketIn = socket.getInputStream());
			} 
			catch (IOException ioException)
			{
				socket = null;
				throw ioException;
			}
			headers.put("Connection", "keep-alive");
			// Sent only when a body was written, e.g. 12 bytes gives "Content-Length: 12".
			if (out.count != 0)
			{
				headers.put("Content-Length", Integer.toString(out.count));
			}
			if (out.writeRequest(retry))
			{
				readResponse(retry);
			}
		}
		catch (IOException | RuntimeException ex)
		{
			// a failed connect, request or response leaves no connection: the next call connects again
			close0();
			connected = false;
			throw ex;
		}
	}
	
	/**
	 * Reads header lines until a blank line or end of stream; the first line is the status line.
	 */
	private final void readResponse(boolean retry) throws IOException 
	{
		boolean isFirstReaded = false;
		StringBuffer line = new StringBuffer(40);
		String lastKey = null, lastVal = null;
		respHeaders = new HashMap(10);
		respHeadersList = new ArrayList(10);
		while (readLine(line) && line.length() != 0)
		{
			if (!isFirstReaded)
			{
				respMsg = line.toString();
				isFirstReaded = true;
				// Index 7 is the minor version digit, as in "HTTP/1.0 200 OK".
				reconnect = respMsg.length() > 7 && respMsg.charAt(7) == '0'; // HTTP/1.0 response
			}
			else if (line.length() > 0 && line.charAt(0) <= ' ' && lastKey != null)
			{ 
				// A line starting with whitespace continues the previous header and is appended
				// with no separator.
				lastVal = lastVal + line.toString().trim();
				respHeaders.put(lastKey, lastVal);
			}
			else
			{
				int pos = line.indexOf(":");
				if (pos != -1) 
				{
					lastKey = line.substring(0, pos).toLowerCase();
					// The value starts two characters after the colon, e.g. "Content-Type:
					// text/html" gives "text/html"; the min guards a line ending at the colon.
					lastVal = line.substring(Math.min(pos + 2, line.length()), line.length()).trim();
					String oldVal = (String) respHeaders.get(lastKey);
					if (oldVal == null)
					{
						respHeaders.put(lastKey, lastVal);
						respHeadersList.add(lastKey);
						if (lastKey.equals("connection"))
						{
							reconnect = "close".equalsIgnoreCase(lastVal);
						}
						if (lastKey.equals("transfer-encoding"))
						{
							in.chunked = lastVal.equals("chunked");
						}
						else 
						if (lastKey.equals("content-length"))
						{
							dataLength = dataRemaining = Integer.parseInt(line.substring(pos + 1, line.length()).trim());
							if (dataLength < 0)
							{
								reconnect = true;
								throw new IOException("Bad content length: " + dataLength);
							}
						}
					}
					else
					{
						// A repeated header is joined by a comma, e.g. "a" then "b" gives "a,b",
						// and keeps its one list entry.
						oldVal += ',';
						oldVal += lastVal;
						respHeaders.put(lastKey, lastVal = oldVal);
					}
				}
			}
			line.setLength(0);
		}
		// No status line means the server closed before replying; with retry the request is sent
		// once more on a new socket.
		if (respMsg == null)
		{
			if (!retry)
			{
				throw new IOException("Connection closed by server!");
			}
			reconnect();
		}
		else
		{
			// The code is the token after the first space, e.g. "HTTP/1.1 404 Not Found" gives
			// 404; an unparsable token leaves respCode unchanged.
			int pos1 = respMsg.indexOf(' ');
			if (pos1 != -1)
			{
				int pos2 = respMsg.indexOf(' ', pos1 + 1);
				try
				{
					respCode = new Integer(pos2 == -1 ? respMsg.substring(pos1 + 1) : respMsg.substring(pos1 + 1, pos2));
				}
				catch (NumberFormatException ignore)
				{
				}
			}
		}
	}
	
	/**
	 * Reads raw socket bytes, one char per byte, dropping CR; returns false only at end of stream
	 * with nothing read.
	 */
	boolean readLine(StringBuffer cb) throws IOException
	{
		int b;
		try 
		{
			while ((b = socketIn.read()) != -1 && b != '\n')
			{
				if (b != '\r')
				{
					cb.append((char) b);
				}
			}
		}
		catch (IOException ioException)
		{
			reconnect = true;
			throw ioException;
		}
		return cb.length() > 0 || b != -1;
	}

	/**
	 * Milliseconds, as for Socket; 0 means no timeout.
	 */
	int connectTimeout = 0, readTimeout = 0;
	
	public void setConnectTimeout(int timeout) 
	{
		if (timeout < 0)
		{
			throw new IllegalArgumentException();
		}
		connectTimeout = timeout;	
	}
	
	public int getConnectTimeout() 
	{
		return connectTimeout;
	}
	
	public void setReadTimeout(int timeout) 
	{
		if (timeout < 0) 
		{
			throw new IllegalArgumentException();
		}
		readTimeout = timeout;
		// Applies the new timeout to a live socket at once.
		if (connected && socket != null)
		{
			try
			{
				socket.setSoTimeout(readTimeout);
			} 
			catch (SocketException ignore)
			{
			}
		}
	}
	
	public int getReadTimeout() 
	{
		return readTimeout;
	}
	
	/**
	 * Returns 0 when the header is missing or DateFormat throws NumberFormatException.
	 */
	public long getDate() throws IOException 
	{
		connect(true);
		String date = (String) respHeaders.get("date");
		if (date != null)
		{
			try 
			{
				return DateFormat.parse(date);
			} 
			catch (NumberFormatException ignore)
			{
			}
		}
		return 0;
	}

	
	public long getExpiration() throws IOException 
	{
		connect(true);
		String expires = (String) respHeaders.get("expires");
		if (expires != null)
		{
			return DateFormat.parse(expires);
		}
		return 0;
	}

	
	public String getFile()
	{
		return uri.getPath();
	}

	
	public String getHeaderField(int ikey) throws IOException 
	{
		connect(true);
		if (ikey >= 0 && ikey < respHeadersList.size()) 
		{
			String key = (String) respHeadersList.get(ikey);
			return (String) respHeaders.get(key);
		}
		return null;
	}

	
	/**
	 * Keys are stored lowercase, so "Content-Type" finds nothing while "content-type" does.
	 */
	public String getHeaderField(String key) throws IOException 
	{
		connect(true);
		return (String) respHeaders.get(key);
	}

	
	public long getHeaderFieldDate(String key, long def) throws IOException 
	{
		connect(true);
		String val = (String) respHeaders.get(key);
		try
		{
			// The catch also covers NumberFormatException, a subclass, so bad dates yield def.
			return (val == null) ? def : DateFormat.parse(val);
		} 
		catch (IllegalArgumentException iae)
		{
			return def;
		}
	}

	
	public int getHeaderFieldInt(String key, int def) throws IOException 
	{
		connect(true);
		String val = (String) respHeaders.get(key);
		try
		{
			return (val == null) ? def : Integer.parseInt(val);
		} 
		catch (NumberFormatException nfe) 
		{
			return def;
		}
	}

	
	public String getHeaderFieldKey(int ikey) throws IOException 
	{
		connect(true);
		if (ikey >= 0 && ikey < respHeadersList.size()) 
		{
			return (String) respHeadersList.get(ikey);
		}
		return null;
	}

	
	public String getHost() 
	{
		return host;
	}

	
	public long getLastModified() throws IOException 
	{
		connect(true);
		String expires = (String) respHeaders.get("last-modified");
		if (expires != null)
		{
			return DateFormat.parse(expires);
		}
		return 0;
	}

	
	public int getPort() 
	{
		return port;
	}

	
	public String getProtocol() 
	{
		return "HTTP";
	}

	
	public String getQuery()
	{
		return uri.getQuery();
	}

	
	public String getRef() 
	{
		return uri.getFragment();
	}
	
	
	public String getRequestMethod() 
	{
		return reqMethod;
	}
	
	
	public String getRequestProperty(String key) 
	{
		return (String) headers.get(key);
	}
	
	
	public int getResponseCode() throws IOException 
	{
		connect(true);
		return respCode;
	}
	
	
	public String getResponseMessage() throws IOException 
	{
		connect(true);
		return respMsg;
	}


	
	public void setRequestMethod(String reqMethod) throws IOException 
	{
		checkNotConnected();
		if (reqMethod.equals(GET) || reqMethod.equals(POST) || reqMethod.equals(HEAD))
		{
			this.reqMethod = reqMethod;
		}
		else 
		{
			throw new IOException("Bad request method: "+ reqMethod);
		}
	}

	
	public void setRequestProperty(String key, String val) throws IOException 
	{
		checkNotConnected();
		headers.put(key, val);
	}
	
	
	/**
	 * Connect failures are swallowed here and give null.
	 */
	public String getEncoding() 
	{
		try
		{
			connect(true);
			return (String) respHeaders.get("content-encoding");
		} 
		catch (IOException ignore)
		{
		}
		return null;
	}

	
	/**
	 * Returns -1 if connecting fails; without a content-length header the last stored length is
	 * returned.
	 */
	public long getLength() 
	{
		try 
		{
			connect(true);
		}
		catch (IOException ioExc)
		{
			return -1;
		}
		return dataLength;
	}

	
	public String getType() 
	{
		try
		{
			connect(true);
			return (String) respHeaders.get("content-type");
		} 
		catch (IOException ignore)
		{
		}
		return null;
	}

	
	public String getURL() 
	{
		return uri.getURI();
	}
}
