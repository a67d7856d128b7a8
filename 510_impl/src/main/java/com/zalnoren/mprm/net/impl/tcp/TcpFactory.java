/*
 * Turns tcp: URLs into either an outgoing connection or a listening binding, keeps every open
 * connection and binding in two sets guarded by their own locks, and runs a keep-alive loop from a
 * timer that pings idle connections and closes dead ones. The loop only starts once setTimer is
 * called, and each tick schedules the next one. Closing the factory closes all bindings, then all
 * connections, then clears the buffer pool. Byte buffers come from an optional pool, or are
 * freshly allocated when no pool is given.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.URLParser;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import javax.microedition.io.Connection;

import org.osgi.service.io.ConnectionFactory;

/**
 * The <code>TcpFactory</code> class is the <code>ConnectionFactory</code>
 * for all TCP connections in MPRM.
 * 
 * 
 */
public abstract class TcpFactory implements ConnectionFactory, TimerListener {

	public static final byte PROTOCOL_ID = (byte) 0xAB;

	public static final byte PROTOCOL_PINGPONG_VERSION = 3;

	public static final byte PROTOCOL_VERSION = 2;

	public static final byte PROTOCOL_LEGACY_VERSION = 1;

	public static final String PROTOCOL_SCHEME = "tcp";
	
	public static final String URL_START = "tcp:";

	public static final String URL_PARAM_LOCAL_PORT = "localPort";

	public static final int PORT_DEF = 1502;

	public static final int PING_TIMEOUT_DEF = 90;

	public static final int PING_TIMEOUT_MIN = 1;

	public static final int MTU_DEF = 4096;

	public static final int MTU_MIN = 256;

	public static final int MTU_MAX = 16384;

	public static final int POOL_SIZE_DEF = 8;

	public static final int POOL_SIZE_MIN = -1;

	
	public static final boolean TCP_NO_DELAY_DEF = true;

	public final Log log;

	public final int defaultPort;

	public final int defaultMtu;

	public final int timerTick;

	public final int pingTimeout;

	/**
	 * Time of inactivity in milliseconds after which a connection is closed
	 */
	public final int deathTimeout;

	public final boolean tcpNoDelay;

	private final ObjectPool buffersPool;

	protected HashSet bindings;

	protected HashSet connections;

	private volatile boolean closed;

	private volatile Timer timer;

	private volatile ThreadPoolManager threadPool;

	// ---------------------------------------------------------------------------
	// Constructor methods
	// ---------------------------------------------------------------------------

	public TcpFactory(int port, int defaultMtu, int pingTimeout,
			int closeTimeout, boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
		this.defaultPort = port;
		this.defaultMtu = defaultMtu;
		this.pingTimeout = pingTimeout;
		this.deathTimeout = closeTimeout;
		// The tick is a third of the ping timeout, capped at 5000. For example, pingTimeout 90
		// gives 30, while pingTimeout 30000 gives min(10000, 5000) = 5000.
		this.timerTick = (int) Math.min(pingTimeout / 3d, 5 * 1000);
		this.tcpNoDelay = tcpNoDelay;
		this.buffersPool = buffersPool;
		this.log = log;

		// The initial capacity of 3 with load factor 1.0 lets three bindings fit before the set
		// rehashes.
		bindings = new HashSet(3, 1.0f);
		connections = new HashSet();

		if (log.isDebugOn()) {
			log.debug("Factory opened: defaultPort=" + port + ", defaultMtu="
					+ defaultMtu + ", pingTimeout=" + pingTimeout, null);
		}
	}

	public String toString() {
		return "TcpFactory[ binds=" + bindings.size() + ", conns="
				+ connections.size() + " ]";
	}

	// --------------------- Implemented ConnectionFactory ------------------------
	
	
	public Connection createConnection(String url, int mode,
			boolean timeout) throws IOException {
		checkURL(url);

		String host = URLParser.getHost(url);
		int remotePort = URLParser.getIntPort(url, defaultPort);
		// When the URL has no localPort parameter, this is -1.
		int localPort = URLParser.getIntParameter(url, URL_PARAM_LOCAL_PORT,
				-1);
		// A URL with a host yields a connection to host:remotePort. Without a host, the port
		// becomes the listening port of a new binding, and localPort is ignored.
		return host != null ? createTcpConnection(url, host, remotePort,
				localPort) : createTcpBinding(remotePort);
	}

	// -------------------- Implemented TimerListener -------------------------

	// ----------------- Looped by Timer to send PING / PONG ------------------

	
	public void timer(int event) {
		if (closed) {
			return;
		}

		try {
			long currentTime = System.currentTimeMillis();
			HashSet snapshot = null;
			synchronized (connections) {
				// Iterating a clone lets close() run inside the loop, since close() removes the
				// connection from this set through removeEndPoint without disturbing the
				// iteration.
				snapshot = (HashSet) connections.clone();
			}

			for (Iterator cons = snapshot.iterator(); cons.hasNext();) {
				TcpConnection conn = (TcpConnection) cons.next();
				// State 5 is the state TcpConnection.close sets, so these connections are already
				// closed.
				if (conn.state == 0
						|| conn.state == 5) {
					continue;
				}

				// Both deathTimeout and pingTimeout are compared directly against this millisecond
				// difference.
				long inactivity = currentTime - conn.latestProofOfLife;
				// Only connections at the ping-pong version are closed for inactivity. Older
				// versions never reach this branch and are only pinged. For example, with
				// pingTimeout 90, deathTimeout 1000 and 1200 ms idle, a version 3 connection is
				// closed, while a version 2 connection in state 4 gets a PING.
				if (inactivity > deathTimeout
						&& conn.getVersion() == TcpFactory.PROTOCOL_PINGPONG_VERSION) {
					log.warning("Closing " + conn + " due to inactivity of "
							+ inactivity + " millis.", null);
					conn.close(2,
							"Connection inactivity");
				} else if (inactivity > pingTimeout) {
					// A PING is sent only in state 4. An idle connection in any other state is
					// simply passed over on this tick.
					if (conn.state == 4) {
						try {
							conn.sendPing();
						} catch (IOException ioe) {
							log.error("Error sendnig PING over " + conn
									+ ". Closing.", ioe);
							conn.close(2,
									ioe.getMessage());
						}
					}
				} else {
					if (log.isDebugOn()) {
						log.debug("Ignoring ping on " + conn
								+ " because inactivity " + inactivity
								+ " is less than the ping time " + pingTimeout
								);
					}
				}

			}
		} catch (Throwable t) {
			// Catching everything here guarantees the rescheduling below still runs, so one
			// failure does not stop the keep-alive loop.
			log.error(
					"Error in timer processing: " + t.toString(), t );
		}

		if (timer != null) {
			// Each notification fires once, so re-arming on every tick keeps the loop going. After
			// unsetTimer, timer is null and the loop ends with a logged error.
			timer.notifyAfterMillis(this, timerTick, 0);
		} else {
			log.error("Timer service is not available! ", null);
		}
	}

	
	
	
	public final void close() {
		if (closed) {
			return;
		}
		
		// closeEndPoints returns at once when closed is true, so both calls must come before the
		// flag is set below.
		closeEndPoints(bindings);
		closeEndPoints(connections);
		doClose();
		closed = true;
		if (log.isDebugOn()) {
			log.debug("Factory closed.", null);
		}
	}

	public final boolean isClosed() {
		return closed;
	}

	// ---------------------------------------------------------------------------
	// Protected
	// ---------------------------------------------------------------------------

	protected void checkURL(String url) throws IOException {
		if (!url.startsWith(URL_START)) {
			throw new IOException(
					"TCP can't be stacked on top of other protocols.");
		}
	}

	protected String getProtocolScheme() {
		return PROTOCOL_SCHEME;
	}

	protected abstract TcpConnection createTcpConnection(String url,
			String host, int remotePort, int localPort) throws IOException;

	protected abstract TcpBinding createTcpBinding(int port) throws IOException;

	protected void doClose() {
		// release all buffers:
		if (buffersPool != null) {
			buffersPool.clear();
		}
	}

	
	public void startJob(Runnable runnable, String name) {
		if (threadPool != null) {
			threadPool.execute(runnable, name);
		} else {
			log.warning(this
					+ " ThreadPoolManager is not available. Creating new thread.", null);
			// Without a thread pool, every job gets its own new thread.
			new Thread(runnable, name).start();
		}
	}

	
	void setTimer(Timer timer) {
		this.timer = timer;
		// Registering here starts the first tick, and every later tick comes from timer()
		// rescheduling itself.
		this.timer.notifyAfterMillis(this, timerTick, 0);
		log.debug("Obtained Timer: " + this.timer, null);
	}

	
	void unsetTimer() {
		if (timer != null) {
			timer.removeListener(this, 0);
			timer = null;
		}
		log.debug("Unobtained Timer.", null);
	}

	
	void setThreadPool(ThreadPoolManager threadPool) {
		this.threadPool = threadPool;
		log
				.debug(
						"Obtained ThreadPoolManager: " + this.threadPool, 
						null 
						);
	}

	
	void unsetThreadPool() {
		threadPool = null;
		log.debug("Unobtained ThreadPoolManager.", null);
	}

	
	void addEndPoint(TransportEndPoint endPoint) {
		// Any end point that is not a TcpConnection is treated as a binding.
		HashSet set = endPoint instanceof TcpConnection ? connections
				: bindings;
		synchronized (set) {
			set.add(endPoint);
		}
		if (log.isDebugOn()) {
			log.debug("Added " + endPoint, null);
		}
	}

	
	void removeEndPoint(TransportEndPoint endPoint) {
		HashSet set = endPoint instanceof TcpConnection ? connections
				: bindings;
		synchronized (set) {
			set.remove(endPoint);
		}
		if (log.isDebugOn()) {
			log.debug("Removed " + endPoint, null);
		}
	}

	
	void closeEndPoints(HashSet set) {
		if (closed) {
			return;
		}
		// make a snapshot
		HashSet snapshot;
		synchronized (set) {
			// Each endPoint.close() calls back into removeEndPoint, so the loop runs over a copy
			// and the lock is not held while closing.
			snapshot = (HashSet) set.clone();
		}
		// now loop
		Iterator cons = snapshot.iterator();
		while (cons.hasNext()) {
			TransportEndPoint endPoint = (TransportEndPoint) cons.next();
			try {
				endPoint.close();
			} catch (Throwable thr) {
				// One failing end point is logged and skipped, so the rest are still closed.
				log
						.error(this + " error while closing end point "
								+ endPoint, thr  );
			}
		}
	}

	public final byte[] getBuffer() {
		if (buffersPool != null) {
			return (byte[]) buffersPool.getObject();
		} else {
			// Without a pool each call allocates defaultMtu bytes, and releaseBuffer then discards
			// the array.
			return new byte[defaultMtu];
		}
	}

	public final void releaseBuffer(byte[] buffer) {
		if (buffersPool != null) {
			buffersPool.releaseObject(buffer);
		}
	}

}
