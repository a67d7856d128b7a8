/*
 * Keeps one TCP connection to an RTSP server, sends RTSP requests over it and returns the matching
 * responses. It adds a Basic or Digest Authorization header and resends once when the server
 * answers 401. Call open() before sendRTSPRequest; until then closed is true and requests throw.
 * Before startTCPPlaying, sendRequest0 writes and reads on the caller's thread. After it, run() on
 * a separate thread owns the input stream: it queues RTSP responses in rtspMessageBuffer under
 * rtspMessageSync and passes interleaved packets to the TCPInterleavedHandler, while sendRequest0
 * waits on that monitor.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.util.time.Time;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Map;

public class RTSPProxyRequest implements Runnable
{
	/**
	 * Socket and streams are created by open() and set to null again by internalClose, so the
	 * getters return null after close.
	 */
	private Socket socket = null;
	private InputStream inStream = null;
	private OutputStream outStream = null;
	
	private String host;
	private int    port;
	
	private String username;
	private String password;
	
	private int requestTimeout;
	private int connectTimeout;

	/**
	 * When true, a 401 that carries WWW-Authenticate causes exactly one resend with a regenerated
	 * header.
	 */
	private boolean retryOnUnauhtorized;

	/**
	 * authorizationType is BASIC_TYPE or DIGEST_TYPE; digestMap holds the parsed Digest challenge
	 * so a fresh digest can be computed for every later request.
	 */
	private String  authorizationType;
	private String  authorizationHeader;
	private Map     digestMap;

	/**
	 * Starts true in the constructor and is cleared by open(); internalClose sets it again.
	 */
	private boolean closed;

	/**
	 * Filled only by the reader thread in run() and drained by sendRequest0; every add and clear
	 * happens while holding rtspMessageSync.
	 */
	private LinkedList rtspMessageBuffer;
	private Object     rtspMessageSync = new Object();

	private TCPInterleavedHandler tcpInterleavedHandler = null;
	private boolean               tcpInterleavedPlaying;
	
	private RTSPSession session = null;

	/**
	 * Upper bound in milliseconds on how long sendRequest0 waits for the reader thread to deliver
	 * a response.
	 */
	private int responseWaitInterval;
	
	public static final String PROPERTY_CONNECT_TIMEOUT_KEY    = "cameras.rtsp.connect.timeout";
	public static final String PROPERTY_REQUEST_TIMEOUT_KEY    = "cameras.rtsp.request.timeout";
	public static final String PROPERTY_RESPONSE_INTERVAL_KEY = "cameras.rtsp.response.interval";
	
	public static final int    DEFAULT_REQUEST_TIMEOUT  = 60000;
	public static final int    DEFAULT_CONNECT_TIMEOUT  = 10000;
	public static final int    DEFAULT_RESPONSE_INTERVAL = 2000;
	
	public static final String NEW_LINE                 = "\r\n";
	public static final String BASIC_TYPE               = "basic";
	public static final String DIGEST_TYPE              = "digest";
	
	public RTSPProxyRequest(String host, int port, String username, String password, RTSPSession session)
	{
		this.host = host;
		// -1 means no port was given, so the standard RTSP port 554 is used.
		if (port == -1)
		{
			port = 554;
		}
		this.port = port;
		// Integer.getInteger reads JVM system properties; a missing or non-numeric value falls
		// back to the default.
		connectTimeout = Integer.getInteger(PROPERTY_CONNECT_TIMEOUT_KEY, DEFAULT_CONNECT_TIMEOUT);
		requestTimeout = Integer.getInteger(PROPERTY_REQUEST_TIMEOUT_KEY, DEFAULT_REQUEST_TIMEOUT);
		responseWaitInterval = Integer.getInteger(PROPERTY_RESPONSE_INTERVAL_KEY, DEFAULT_RESPONSE_INTERVAL);
		
		retryOnUnauhtorized = true;
		
		this.username = username;
		this.password = password;
		
		this.session = session;
		
		closed = true;
		
		
		// Credentials go out preemptively as Basic on the first request, before any challenge;
		// hasUserData accepts an empty password but not a null one.
		if (hasUserData())
		{
			authorizationHeader = RTSPSecurityHelper.generateBasicAuthorization(username, password);
			authorizationType = BASIC_TYPE;
		}
		
		rtspMessageBuffer = new LinkedList();
		
	}
	
	public void setTCPInterleavedHandler(TCPInterleavedHandler tcpInterleavedHandler)
	{
		if (isPrintOn())
		{
			print("setTCPInterleavedHandler: " + tcpInterleavedHandler);
		}
		this.tcpInterleavedHandler = tcpInterleavedHandler;
	}
	
	public void startTCPPlaying()
	{
		if (isPrintOn())
		{
			print("Open TCP Reader: " + host);
		}
		// Set before the thread starts so the loop condition in run() already holds when it
		// begins.
		tcpInterleavedPlaying = true;
		Activator.executeRunnable(this, "RTSP TCP Reader [" + host + "][" + tcpInterleavedHandler + "]");
	}

	public void stopTCPPlaying()
	{
		if (isPrintOn())
		{
			print("Close TCP Reader: " + host);
		}
		tcpInterleavedPlaying = false;
	}
	
	public void run()
	{
		if (isPrintOn())
		{
			print("Start TCP Reader thread: " + host);
		}
		// The loop ends on stopTCPPlaying, on close, on a null message or on any exception;
		// nothing restarts it.
		while (tcpInterleavedPlaying && !closed)
		{
			try
			{
				Object message = Utils.readResponseMessage(inStream);
				if (message != null)
				{
					if (message instanceof RTSPMessageResponse)
					{
						((RTSPMessageResponse)message).setInetAddress(socket.getInetAddress());
						synchronized (rtspMessageSync)
						{
							rtspMessageBuffer.addLast(message);
							// Wakes a sendRequest0 blocked in waitForResponse on the same monitor.
							rtspMessageSync.notify();
						}
					}
					else if (message instanceof TCPInterleavedMessage)
					{
						if (tcpInterleavedHandler != null)
						{
							tcpInterleavedHandler.messageReceived((TCPInterleavedMessage)message);
						}
					}
					else if (message instanceof RTSPUnknownMessage)
					{
						// ignore
					}
				}
				else
				{
					// A null read after stopTCPPlaying or close is an expected shutdown, so it is
					// logged only while playing is still wanted.
					if (tcpInterleavedPlaying && !closed)
					{
						warning("Exit TCP Reader thread on null response message.");
					}
					break;
				}
			}
			catch (Exception e)
			{
				// A socket read timeout also lands here, so a stream silent for longer than
				// requestTimeout, 60000 ms by default, ends the reader thread.
				if (tcpInterleavedPlaying && !closed)
				{
					error("Error reading response message. Exit TCP Reader thread. Reason: " + e.getMessage(), e);
				}
				break;
			}
		}
		if (isPrintOn())
		{
			print("Finished TCP Reader thread: " + host);
		}
	}

	public void open() throws Exception
	{
		try
		{
			// Cleared before connecting because internalClose returns at once while closed is
			// true; without this the catch below would not release the socket.
			closed = false;
			tcpInterleavedPlaying = false;
			socket = new Socket();
			if (isPrintOn())
			{
				print("Connecting " + host + ":" + port + ". Connect timeout: " + connectTimeout);
			}
			InetSocketAddress address = new InetSocketAddress(host, port);
			socket.connect(address, connectTimeout);
			if (isPrintOn())
			{
				print("Connected " + host + ":" + port + ". Request timeout: " + requestTimeout);
			}
			info("Connected " + host + ":" + port + ". Request timeout: " + requestTimeout);
			// The read timeout is set only after the connection is made; it bounds each blocking
			// read in both reading modes.
			socket.setSoTimeout(requestTimeout);
			
			// When traffic saving is on, both buffered streams are wrapped by the RTSP stream
			// classes.
			if (Logger.isSaveTrafficEnabled())
			{
				outStream = new RTSPOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				inStream  = new RTSPInputStream(new BufferedInputStream(socket.getInputStream()));
			}
			else
			{
				outStream = new BufferedOutputStream(socket.getOutputStream());
				inStream  = new BufferedInputStream(socket.getInputStream());
			}
		}
		catch (Exception ex)
		{
			internalClose();
			if (isPrintOn())
			{
				print("Connection failed " + host + ":" + port + ". Reason: " + ex.getMessage());
			}
			info("Connection failed " + host + ":" + port + ". Reason: " + ex.getMessage());
			throw ex;
		}
	}
	
	public InputStream getInputStream()
	{
		return inStream;
	}
	
	public OutputStream getOutputStream()
	{
		return outStream;
	}
	
	public boolean isClosed()
	{
		// closed is tested first, and it is true whenever socket is null (before open and after
		// internalClose), so socket.isClosed() is never called on null.
		return  (closed) || socket.isClosed();
	}
	
	public void close()
	{
		internalClose();
	}
	
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
		// On an open connection the new timeout applies at once; otherwise it is stored and
		// applied by the next open().
		if (!closed)
		{
			try
			{
				socket.setSoTimeout(requestTimeout);
			}
			catch (Exception ex){}
		}
	}
	
	public void setConnectTimeout(int connectTimeout)
	{
		// Only the next open() uses this value.
		this.connectTimeout = connectTimeout;
	}
	
	public RTSPMessageResponse sendRTSPRequest(RTSPMessageRequest messageRequest) throws IOException
	{
		if (closed)
		{
			throw new IOException("Connection closed");
		}
		
		String authorization = messageRequest.getHeaderValue("Authorization");
		// An Authorization header the caller set is kept; the stored header is added only when
		// none is present.
		if (authorization == null && authorizationHeader != null)
		{
			messageRequest.addHeader("Authorization", authorizationHeader);
		}
		// A digest depends on method and URI, so it is recomputed for every request from digestMap
		// and the session's target content base.
		if (authorizationHeader != null && DIGEST_TYPE.equals(authorizationType))
		{
			authorizationHeader = RTSPSecurityHelper.generateDigestAuthorization(username, password, digestMap, messageRequest.getMethod(), session.getTargetContentBase());
			messageRequest.addHeader("Authorization", authorizationHeader);
		}
		
		RTSPMessageResponse response = sendRequest0(messageRequest);
		if (response == null)
		{
			// Null comes from reader mode when no response arrived in time or the connection
			// closed while waiting.
			return null;
		}
		// Only one retry: the second response is returned as-is, even if it is another 401.
		if (response.getCode() == 401 && retryOnUnauhtorized && hasUserData())
		{
			String wwwAuthenticateHeader = response.getHeaderValue("WWW-Authenticate");
			if (wwwAuthenticateHeader != null)
			{
				// Read from the authorization info that sendRequest0 stamped on the response; it
				// is used only in the retry log.
				String prevAuthorizationType = response.getAuthorizationType();
				generateAuthorizationHeader(wwwAuthenticateHeader, messageRequest);
				if (isPrintOn())
				{
					print("Retry request. prev(" + prevAuthorizationType + ") new(" + authorizationType + ")"); 
				}
				response = sendRequest0(messageRequest);
			}
		}
		
		return response;
	}
	
	private boolean hasUserData()
	{
		return (username != null) && (username.length() > 0) && (password != null);
	}
	
	private void internalClose()
	{
		// Returns early on repeated calls and when open() was never called, because closed is then
		// already true.
		if (closed)
		{
			return;
		}
		if (isPrintOn())
		{
			print("Close");
		}
		closed = true;
		tcpInterleavedPlaying = false;
		// notifyAll releases a sendRequest0 blocked in waitForResponse; it then sees closed and
		// returns null.
		synchronized (rtspMessageSync)
		{
			try
			{
				rtspMessageSync.notifyAll();
			}
			catch (Exception ex) {}
		}
		// Each close error is swallowed, so the output stream, the input stream and the socket are
		// always all released.
		if (outStream != null)
		{
			try
			{
				outStream.close();
			}
			catch (Exception ex){}
			outStream = null;
		}
		if (inStream != null)
		{
			try
			{
				inStream.close();
			}
			catch (Exception ex){}
			inStream = null;
		}
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception ex){}
			socket = null;
		}
		info("Disconnected " + host + ":" + port);
	}

	/**
	 * Read RTSPMessageResponse synchronously as this is the response to last sent RTSP request.
	 */
	private  RTSPMessageResponse sendRequest0(RTSPMessageRequest messageRequest) throws IOException
	{
		if (isPrintOn())
		{
			// Only show whether credentials are present, never their value.
			print("Sending request: " + messageRequest.getUrl() + " {" + (messageRequest.getHeaderValue("Authorization") != null ? "***" : null) + "}");
		}
		// The reader thread is not running in this mode, so the caller's thread has the input
		// stream to itself.
		if (!tcpInterleavedPlaying)
		{
			// Read directly to avoid waiting on the notify synchronization.
			
			try
			{
				if (isPrintOn())
				{
					print("Sending RTSP request: " + messageRequest);
				}
				RTSPMessageRequest.write(outStream, messageRequest);
				if (isPrintOn())
				{
					print("Reading RTSP response");
				}
				RTSPMessageResponse response = RTSPMessageResponse.read(inStream, -1);
				if (isPrintOn())
				{
					print("Read RTSP response: " + response);
				}
				if (response != null)
				{
					// Records the header and type used so sendRTSPRequest can report them on a 401
					// retry.
					response.setAuthorizationInfo(authorizationHeader, authorizationType);
					response.setInetAddress(socket.getInetAddress());
				}
				return response;
			}
			catch (IOException ex)
			{
				if (isPrintOn())
				{
					print("IOException while reading request: " + messageRequest.getUrl() + ". Reason: " + ex.getMessage());
				}
				internalClose();
				throw ex;
			}
		}
		else
		{
			// TCPInterleaved handler reads in separate thread.
			
			try
			{
				if (isPrintOn())
				{
					print("Sending RTSP request: " + messageRequest);
				}
				String rSequence = messageRequest.getSequence();
				// The write and the wait both happen while holding the monitor. wait releases it,
				// so the reader can add the reply only after the wait has begun. clear first drops
				// stale responses.
				synchronized (rtspMessageSync)
				{
					rtspMessageBuffer.clear();
					RTSPMessageRequest.write(outStream, messageRequest);
					waitForResponse();
				}
				// internalClose on another thread may have ended the wait.
				if (closed)
				{
					return null;
				}
				// An empty buffer here means no reply arrived within responseWaitInterval.
				if (!rtspMessageBuffer.isEmpty())
				{
					RTSPMessageResponse response = (RTSPMessageResponse)rtspMessageBuffer.removeFirst();
					if (isPrintOn())
					{
						print("Read RTSP response: " + response);
					}
					if (response != null)
					{
						String seq = response.getSequence();
						// A sequence mismatch is only logged; the response is still returned.
						if (rSequence != null && !rSequence.equals(seq))
						{
							warning("Detected response with different sequence! Request: " + rSequence + " Response: " + seq);
						}
						response.setAuthorizationInfo(authorizationHeader, authorizationType);
					}
					return response;
				}
				else
				{
					warning("Not received response for request: " + messageRequest.getMethod());
				}
				return null;
			}
			catch (IOException ex)
			{
				if (isPrintOn())
				{
					print("Request failed: " + messageRequest.getUrl() + ". Reason: " + ex.getMessage());
				}
				internalClose();
				throw ex;
			}
		}
	}

	private void waitForResponse()
	{
		long startTime = Time.getTick();
		long waitTime  = 0;
		// wait can return early on notify or spuriously, so the remaining time is recomputed each
		// pass. For example, with an interval of 2000 ms and a wake-up at 500 ms while the buffer
		// is still empty, the next wait lasts 1500 ms. The loop condition also keeps the argument
		// above zero, so wait(0), which waits forever, is never called.
		while (waitTime < responseWaitInterval && rtspMessageBuffer.isEmpty() && !closed)
		{
			try
			{
				rtspMessageSync.wait(responseWaitInterval - waitTime);
			}
			catch (InterruptedException e)
			{
				// On interrupt the wait ends early and the caller finds an empty buffer.
				break;
			}
			waitTime = Time.getTick() - startTime;
		}
	}
	
	private void generateAuthorizationHeader(String wwwAuthenticateHeader, RTSPMessageRequest messageRequest) throws IOException
	{
		if (wwwAuthenticateHeader == null)
		{
			authorizationHeader = RTSPSecurityHelper.generateBasicAuthorization(username, password);
			authorizationType = BASIC_TYPE;
		}
		else if (wwwAuthenticateHeader.startsWith("Digest "))
		{
			// The first digest is built straight from the challenge and the request URL. The
			// parsed challenge is then stored so later requests compute their own digest.
			authorizationHeader = RTSPSecurityHelper.generateDigestAuthorization(username, password, wwwAuthenticateHeader, messageRequest.getMethod(), messageRequest.getUrl());
			authorizationType = DIGEST_TYPE;
			digestMap = RTSPSecurityHelper.parseDigest(wwwAuthenticateHeader);
		}
		else if (wwwAuthenticateHeader.startsWith("Basic "))
		{
			authorizationHeader = RTSPSecurityHelper.generateBasicAuthorization(username, password);
			authorizationType = BASIC_TYPE;
		}
		// A challenge that is neither Digest nor Basic leaves the previous header unchanged, and
		// that header is sent again on the retry.
		if (authorizationHeader != null)
		{
			messageRequest.addHeader("Authorization", authorizationHeader);
		}
	}
	
	// print
	
    protected static boolean isPrintOn()
    {
    	return Logger.isRTSPPrintOn();
    }
    protected void print(String msg)
    {
    	// Each log line is prefixed with host:port so messages from several cameras can be told
    	// apart.
    	Logger.print("[RTSP][" + host + ":" + port + "] " + msg);
    }
	
	// debug

    private boolean isDebugOn()
    {
    	return Logger.isDebugOn();
    }
	private void debug(String msg)
	{
		Logger.debug("[RTSP][" + host + ":" + port + "] " + msg);
	}
	
	// log
	
	private void info(String msg)
	{
		Logger.info("[RTSP][" + host + ":" + port + "] " + msg);
	}
	private void warning(String msg)
	{
		Logger.warning("[RTSP][" + host + ":" + port + "] " + msg);
	}
	private void error(String msg, Throwable t)
	{
		Logger.error("[RTSP][" + host + ":" + port + "] " + msg, t);
	}
}
