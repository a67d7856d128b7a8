/*
 * Serves one client connection on a worker thread. A constructor binds a Request and a Response
 * either to a socket or to a raw pair of streams. run() then loops, handling requests and writing
 * answers, until the connection closes, times out, is handed off or is stopped. While run() is
 * active, the instance sits in the static tpThreads map under its own thread, so getTP() and
 * checkAnonAccess() can find the connection the calling thread is serving. On exit, run() releases
 * and nulls the request and response and leaves the owning server's process list, waking any
 * waiters.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlContext;
import java.util.HashMap;

/**
 * Handling http requests
 */
final class ThreadProcess implements Runnable {
	
	/**
	 * Class-wide defaults taken from HttpConstants, used by the socket and stream constructors;
	 * the Server-based constructor reads the server's own values instead. Timeouts are in seconds
	 * and are multiplied by 1000 where they reach setSoTimeout.
	 */
	protected static int requestTimeout = HttpConstants.requestTimeout;
	protected static int responseTimeout = HttpConstants.responseTimeout;
	protected static boolean persistentConnection = HttpConstants.persistentConnection;

	/** socket */
	private Socket		socket;

	/** input stream */
	private InputStream	is;

	/** output stream */
	private OutputStream	os;

	/** server */
	private Server		server;

	/** running flag */
	private volatile boolean	running;

	/** handling request */
	Request	request;

	/** response */
	private Response	response;

	/** string address of connected client */
	private String		conn;
	
	/** Access control context */
	AccessControlContext acc;

	static String genConn(Socket s) {
		return s.getInetAddress() + ":" + s.getPort();
	}

	/**
	 * Constructor
	 * 
	 * @param s - socket
	 * @param server - server
	 * @param rr - request
	 * @param conn - string address of connected client
	 * @throws IOException 
	 */
	public ThreadProcess(Socket s, Server server, Request rr, String conn) throws IOException {
		this.socket = s;
		this.server = server;
		this.conn = conn;
		if (HttpActivator.LOG_DEBUG) {
			conn = s.getInetAddress() + ":" + s.getPort();
			if (HttpActivator.toTimeWatch)
				HttpActivator.log.debug("ACCEPT " + conn + ":" + Time.getTick(), null);
		}
		// Sets the read timeout for the request phase, so a requestTimeout of 30 becomes 30000 ms;
		// a read that waits longer raises an InterruptedIOException, which run() handles by
		// closing the connection.
		s.setSoTimeout(server.requestTimeout * 1000);
		request = rr;
		request.isSecure = server.isSecure;
		// The response shares the socket and request and takes the server's keep-alive and
		// response-timeout settings.
		response = Response.getInstance(socket, rr, server.persistentConnection, server.responseTimeout);
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] New connection {0}", conn), null);
		}
		// began to run
		running = true;
	}

	/**
	 * Constructor
	 * 
	 * @param s - socket
	 */
	public ThreadProcess(Socket s, boolean isSecure, ServerManager sm) throws IOException {
		socket = s;
		conn = genConn(s);
		if (HttpActivator.LOG_DEBUG) {
			conn = s.getInetAddress() + ":" + s.getPort();
			if (HttpActivator.toTimeWatch)
				HttpActivator.log.debug("ACCEPT " + conn + ":" + Time.getTick(), null);
		}
		s.setSoTimeout(requestTimeout * 1000);
		// Here the request is built from the socket with a null first argument, and the server
		// manager is attached before the response is created over the same socket.
		request = Request.getInstance(null, s, conn);
		request.setServerManager(sm);
		response = Response.getInstance(socket, request, persistentConnection, responseTimeout);
		request.isSecure = isSecure;
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] New connection {0}", conn), null);
		}
		// began to run
		running = true;
	}

	/**
	 * Variant without a socket: the request and response work straight on the given streams, and
	 * no read timeout is set. closeSocket() later closes these streams instead of a socket.
	 */
	public ThreadProcess(InputStream is, OutputStream os, boolean isSecure, ServerManager sm) {
		this.is = is;
		this.os = os;
		conn = "no socket";
		// began to run
		running = true;
		// create a Request instance
		request = Request.getInstance(is, os, sm);
		request.isSecure = isSecure;
		response = Response.getInstance(os, request, persistentConnection, responseTimeout);
		// Copies the manager's local-anonymous flag onto the request, where checkAnonAccess()
		// reads it.
		request.localAnonConnect = sm.localAnonConnect;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// close decides whether the finally block closes the connection after each pass, and stays
		// true unless a request was answered or handed off. makeAnswer marks that reading finished
		// and an answer was being written, so I/O failures are only logged in that phase.
		boolean	close = true;
		boolean	makeAnswer = false;
		Thread current = null;
		
		// Registration under the running thread is what getTP() and checkAnonAccess() look up; the
		// outer finally removes it again.
		synchronized (tpThreads) {
			tpThreads.put(current = Thread.currentThread(), this);
		}

		try {
			while (running) {
				try {
					close = true;
					makeAnswer = false;
					response.checkUsed();
					// On a true result the socket switches to the WS_SO_TIMEOUT read timeout and
					// this processor leaves the server's process list with waiters notified. close
					// stays false, so neither finally closes the socket, though request and
					// response are still released.
					if (request.handleRequest(response)) {
						if (socket != null && !socket.isClosed())
							socket.setSoTimeout(HttpActivator.WS_SO_TIMEOUT);
						if (server != null) {
							synchronized (server.processes) {
								server.processes.remove(this);
								server.processes.notifyAll();
							}
						}
						close = false;
						// the connection stays open but is no longer served by this loop
						return;
					} else {
						System.currentTimeMillis();
						makeAnswer = true;
						// A null command means there is nothing to answer, so close stays true and
						// the finally closes the connection.
						if (request.command != null) {
							// The access control context is lent to the response only for this
							// answer and cleared from both afterwards, even if makeAnswer throws,
							// so it never carries over to the next request; -1 and null are
							// passed, unlike the error path, which passes the exception's type and
							// message.
							response.acc = acc;
							try {
								response.makeAnswer(-1, null);
							} finally {
								acc = response.acc = null;
							}
							close = false;
						}
					}
				} catch (HttpException he) {
					try {
						if (HttpActivator.LOG_DEBUG)
							HttpActivator.log.debug(NLS.fmt("[HTTP] HttpException while parsing a request at connection {0}", conn), he);
						// An HttpException becomes an error answer and the connection stays open
						// for the next request; if writing that answer fails, close stays true and
						// the socket is closed.
						response.makeAnswer(he.getType(), he.getMessage());
						close = false;
					} catch (IOException i) {
						if (HttpActivator.LOG_DEBUG)
							HttpActivator.log.debug(NLS.fmt("[HTTP] Error while making answer at connection {0}", conn), i);
					}	
				} catch (InterruptedIOException e) {
					if (HttpActivator.LOG_DEBUG)
						HttpActivator.log.debug(NLS.fmt("[HTTP] Timeout for connection {0} has expired. Closing socket", conn), null);
					// closeSocket() also clears running, so the loop ends after this pass.
					closeSocket();
				} catch (SocketException e) {
					// The result of Utils.checkSocketException only gates debug logging; close
					// remains true either way.
					if (Utils.checkSocketException(e)) {
						if (HttpActivator.LOG_DEBUG && makeAnswer)
							HttpActivator.log.debug(NLS.fmt("[HTTP] Error while making answer at connection {0}", conn), e);
					}
				} catch (IOException e) {
					if (HttpActivator.LOG_DEBUG && makeAnswer)
						HttpActivator.log.debug(NLS.fmt("[HTTP] Error while making answer at connection {0}", conn), e);
				} catch (Throwable e) {
					// Any other failure is logged at error level, and close stays true so the
					// finally closes the connection.
					HttpActivator.log.error(NLS.fmt("[HTTP] Error while handling request or making answer to connection {0}", conn), e);
				} finally {
					if (close)
						closeSocket();
					if (HttpActivator.toTimeWatch && request != null) {
						long end = Time.getTick();
						if (HttpActivator.LOG_DEBUG)
							HttpActivator.log.debug("RR " + conn + ":" + request.requestURI + '?' + request.query + ":" + request.start + ":" + end + ":" + (end - request.start), null);
					}
					// For stream-based processors socket is null, so only the running flag,
					// cleared by closeSocket() or stop(), ends the loop.
					if (socket != null && socket.isClosed())
						break;
				}
			} // end while loop
		} finally {
			synchronized (tpThreads) {
				tpThreads.remove(current);
			}
			// Release and nulling happen under this object's lock, the same one closeSocket()
			// holds, so closeSocket() sees either live objects or null and then returns early.
			synchronized(this) {
				response.release();
				request.release();
				response = null;
				request = null;
			}
			if (server != null) {
				synchronized (server.processes) {
					server.processes.remove(this);
					server.processes.notifyAll();
				}
			} else if (is != null) {
				is = null;
				os = null;
			}
		}
	}

	/**
	 * Raw map from Thread to the ThreadProcess running on it; every access shown synchronizes on
	 * the map itself.
	 */
	static HashMap tpThreads = new HashMap();

	/**
	 * Verifies is the current request local and thus has rights to connect without authentication
	 * @return true if local anonymous connection
	 */
	protected static boolean checkAnonAccess() {
		// Only a thread currently inside some processor's run() finds an entry; any other thread
		// gets false.
		synchronized (tpThreads) {
			ThreadProcess tp = (ThreadProcess) tpThreads.get(Thread.currentThread());
			return tp != null && tp.request.localAnonConnect;
		}
	}

	/**
	 * Currently service thread processor
	 * @return thread processor or null
	 */
	protected static ThreadProcess getTP() {
		synchronized (tpThreads) {
			return (ThreadProcess) tpThreads.get(Thread.currentThread());
		}
	}
	
	/**
	 * stops the Thread process execution
	 */
	protected final void stop() {
		// Only clears the flag: a request in progress still completes, and the loop exits at its
		// next check.
		running = false;
	}

	/**
	 * Closes the socket
	 */
	protected final synchronized void closeSocket() {
		// A null response means run() already released everything, so there is nothing left to
		// close.
		if (response == null)
			return;
		try {
			running = false;
			// The response's own output wrapper is closed when present; the raw os is closed only
			// when it is absent.
			if (response.output != null)
				response.output.closeIt();
			else
			if (os != null)
				os.close();
			// Socket connections close the socket if it is still open; stream connections close
			// the request's input stream instead.
			if (socket != null && !socket.isClosed()) {
				socket.setSoTimeout(10);
				socket.close();
			} else if (is != null)
				request.instr.close();
		} catch (IOException e) {
			// Close failures are only logged in debug mode, and the finally logs the close tick
			// when time watching is on.
			if (HttpActivator.LOG_DEBUG)
				HttpActivator.log.debug(NLS.fmt("[HTTP] Error while closing socket of connection {0}", conn), e);
		} finally {
			if (HttpActivator.toTimeWatch && HttpActivator.LOG_DEBUG)
				HttpActivator.log.debug("CLOSE " + conn + ":" + Time.getTick(), null);
		}
	}


}
