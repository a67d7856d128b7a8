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
* A generic connection factory for the TCP protocol.
* <p>
* Implementations of this class should take care for accepting
* or establishing connections depending on the specific API used.
*/
public abstract class TcpFactory implements ConnectionFactory, TimerListener {

    // protocol constants
    public static final byte PROTOCOL_ID = (byte) 0xAB;
    public static final byte PROTOCOL_PINGPONG_VERSION = 0x03;
    public static final byte PROTOCOL_VERSION = 0x02;
    public static final byte PROTOCOL_LEGACY_VERSION = 0x01;

    public static final String PROTOCOL_SCHEME = "tcp";
    public static final String URL_START = PROTOCOL_SCHEME + ":";

    /**
    * Name of the URL parameter that holds the local port.
    */
    public static final String URL_PARAM_LOCAL_PORT = "localPort";
    /**
    * Default port.
    */
    public static final int PORT_DEF = 1502;

    /**
    * Default pinging timeout. One and a half minutes.
    */
    public static final int PING_TIMEOUT_DEF = 90;
    public static final int PING_TIMEOUT_MIN = 1;

    /**
    * Default, minimal and maximal MTU
    */
    public static final int MTU_DEF = 4096;
    public static final int MTU_MIN = 256;
    public static final int MTU_MAX = (1 << 14);

    /**
    * Default buffer pool size.
    */
    public static final int POOL_SIZE_DEF = 8;
    public static final int POOL_SIZE_MIN = -1;

    /**
    * Default TCP_NODELAY socket option
    */
    public static final boolean TCP_NO_DELAY_DEF = true;


    /**
    * Connections logger.
    */
    public final Log log;

    /**
    * Default port for connections.
    */
    public final int defaultPort;

    /**
    * Default MTU size. New connections will offer this size in the handshake.
    */
    public final int defaultMtu;

    /**
    * The interval of periodic checking of all connections. It is calculated
    * as 1/3 of the ping timeout, but at most 5000 milliseconds.
    */
    public final int timerTick;

    /**
    * Pinging timeout in milliseconds. This is the time after which this factory
    * will check for the existence of the other side.
    */
    public final int pingTimeout;

    /**
    * Death timeout. This is the time after which this factory should forcibly
    * close an inactive connection using the "ping-pong" protocol version.
    */
    public final int deathTimeout;

    /**
     * The <code>TCP_NODELAY</code> socket option.
     */
    public final boolean tcpNoDelay;

    /**
    * Buffers pool.
    */
    private final ObjectPool buffersPool;

    /**
    * The TCP bindings
    */
    protected HashSet bindings = null;

    /**
    * The active TCP connections.
    */
    protected HashSet connections = null;


    /**
     * <code>true</code> if this factory is closed.
     */
    private volatile boolean closed = false;

    /**
    * The timer service used by this factory.
    */
    private volatile Timer timer = null;

    /**
    * The thread pool used by this factory.
    */
    private volatile ThreadPoolManager threadPool = null;


    /**
     * Instantiates a new <code>TcpFactory</code>.
     *
     * @param port        default port for connections
     * @param defaultMtu  default MTU size in bytes
     * @param pingTimeout the pinging timeout in milliseconds. At least every
     *                    <code>pingTimeout</code> milliseconds there expected to be
     *                    some activity on the connection.
     * @param closeTimeout the time to wait before closing a connection
     *                    to an MPRM instance with "ping-pong" protocol version.
     * @param tcpNoDelay  The <code>TCP_NODELAY</code> socket option.
     * @param buffersPool buffers pool for store the connections buffers
     * @param log the logger for this factory
     */
    public TcpFactory(int port, int defaultMtu, int pingTimeout, int closeTimeout,
            boolean tcpNoDelay, ObjectPool buffersPool, Log log)
    {
        this.defaultPort = port;
        this.defaultMtu = defaultMtu;
        this.pingTimeout = pingTimeout;
        this.deathTimeout = closeTimeout;
        // Example: a 90000 ms ping timeout gives 30000 ms, capped to 5000 ms; a timeout under 3 ms
        // yields a tick of 0.
        this.timerTick = Math.min((int) (pingTimeout / 3.0), 5000);
        this.tcpNoDelay = tcpNoDelay;
        this.buffersPool = buffersPool;
        this.log = log;

        // Bindings are few, so the set starts small with load factor 1 and does not rehash until
        // it holds more than 3 entries.
        bindings = new HashSet(3, 1f);
        connections = new HashSet();

        if (log.isDebugOn()) {
            log.debug("Factory opened: defaultPort=" + port + ", defaultMtu=" + defaultMtu + ", pingTimeout=" + pingTimeout, null);
        }
    }


    //
    // ConnectionFactory implementation
    //

    /**
    * Implements {@link org.osgi.service.io.ConnectionFactory#createConnection(String,int,boolean)}
     *
     * URL syntax: "tcp:[hostname][:port]"
     */
    public Connection createConnection(String url, int mode, boolean timeout) throws IOException {
        // Runs before any parsing, so a URL without the "tcp:" prefix never reaches the host or
        // port parsing.
        checkURL(url);

        String host = URLParser.getHost(url);
        int remotePort = URLParser.getIntPort(url, defaultPort);
        // -1 when the parameter is absent, which the subclass treats as "let the system choose".
        int localPort = URLParser.getIntParameter(url, URL_PARAM_LOCAL_PORT, -1);

        // A URL with no host, such as "tcp::1502", yields a listening binding instead of an
        // outgoing connection.
        if (host != null) {
            return createTcpConnection(host, remotePort, localPort);
        } else {
            return createTcpBinding(remotePort);
        }
    }

    /**
     * Checks the validity of the url as a connection URL.
     * TCP is self sufficient for the connection creation and does
     * not give such possibility on top of another protocol.
     * @param url the connection string
     * @throws IOException if this factory cannot handle the supplied URL.
     */
    protected void checkURL(String url) throws IOException {
        if (!url.startsWith(URL_START)) {
            throw new IOException("TCP can't be stacked on top of other protocols.");
        }
    }

    protected String getProtocolScheme() {
        return PROTOCOL_SCHEME;
    }

    /**
    * Called by {@link #createConnection(String,int,boolean)} when the
    * connection URL identifies a remote host. This method should connect to
    * the specified host and return <code>Connection</code> object.
    * @param host the hostname to connect to.
     * @param remotePort the remote port.
     * @param localPort the local port to bind to or < 1 if the local system
     *                   should choose a free port.
    * @return the newly created {@link com.zalnoren.mprm.net.impl.tcp.TcpConnection}
     * @throws IOException if there is a problem with the connection establishment or
     *         binding.
    */
    protected abstract TcpConnection createTcpConnection(String host, int remotePort, int localPort)
            throws IOException
            ;

    /**
    * Called by {@link #createConnection(String,int,boolean)} when the
    * connection URL does not identifies a remote host. This method
    * should bind a single java.net.ServerSocket and return
    * <code>Connection</code> object.
    * @param port the port to bind to or < 1 for random port.
    * @return the newly created {@link com.zalnoren.mprm.net.impl.tcp.TcpBinding}
    * @throws IOException if there is a problem with the binding operation.
    */
    protected abstract TcpBinding createTcpBinding(int port)
            throws IOException
            ;

    /**
    * Closes this factory. Closes all sub-objects with this factory.
    */
    public final void close() {
        // Repeated calls return at once; the flag is set only after all end points are closed.
        if (closed) {
            return;
        }

        // the query here is very important to let only bindings to close
        // the connections, not the other way
        closeEndPoints(bindings);
        // Bindings are closed first so that only bindings close their accepted connections, never
        // the reverse.
        closeEndPoints(connections);

        // closed is set only after this, because closeEndPoints returns at once once the factory
        // is marked closed.
        doClose();
        closed = true;
        if (log.isDebugOn()) {
            log.debug("Factory closed.", null);
        }
    }


    public String toString() {
        return "TcpFactory[ binds=" + bindings.size() + ", conns=" + connections.size() + " ]";
    }


    /**
     * Timer notification for connection ping-pong.
     */
    public void timer(int event) {
        // After close the timer is not rescheduled, which ends the periodic check.
        if (closed) {
            return;
        }

        try {
            long currentTime = System.currentTimeMillis();
            TcpConnection conn;
            HashSet snapshot = null;

            //Copy is needed to release the lock of "connections" - the possibility  of deboking there.
            synchronized (connections) {
                // The lock is held only for the copy, so closing or pinging a connection, which
                // may lock the set again, runs unlocked.
                snapshot = (HashSet) connections.clone();
            }

            for (Iterator cons = snapshot.iterator(); cons.hasNext();) {
                conn = (TcpConnection) cons.next();

                // connections in states 0 and 5 are not checked
                if (conn.state == 0 || conn.state == 5) {
                    continue;
                }

                // Milliseconds since the last sign of life; e.g. with pingTimeout 90000 and 100000
                // ms of silence a ping is due.
                long inactivity = currentTime - conn.latestProofOfLife;

                // check the death timeout
                if (inactivity > deathTimeout && conn.getVersion() == PROTOCOL_PINGPONG_VERSION) {
                    log.warning("Closing " + conn + " due to inactivity of " + inactivity + " millis.", null);
                    // Closed and skipped, so a dead connection is never pinged in the same tick.
                    conn.close(2, "Connection inactivity");
                    continue;
                }

                // check the pinging timeout
                if (inactivity > pingTimeout) {
                    // only connections in state 4 are pinged
                    if (conn.state == 4) {
                        try {
                            conn.sendPing();
                        } catch (IOException ioe) {
                            log.error("Error sendnig PING over " + conn + ". Closing.", ioe);
                            conn.close(2, ioe.getMessage());
                        }
                    }
                } else {
                    if (log.isDebugOn()) {
                        log.debug("Ignoring ping on " + conn +
                                " because inactivity " + inactivity + " is less than the ping time " + pingTimeout);
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure is only logged, so the rescheduling below still runs.
            log.error("Error in timer processing: " + t.toString(), t);
        }

        // The next check is always scheduled here while a timer is present; without one the
        // periodic check stops.
        if (timer != null) {
            timer.notifyAfterMillis(this, timerTick, 0);
        } else {
            log.error("Timer service is not available! ", null);
        }
    }


    public final boolean isClosed() {
        return closed;
    }

    /**
    * Performs the actual closing operation for this factory.
    */
    protected void doClose() {
        if (buffersPool != null) {
            buffersPool.clear();
        }
    }

    /**
     * Starts the <code>job</code> in a separate working thread.
     * @param job a runnable object representing a job
     * @param description a description for further identification.
     */
    public void startJob(Runnable job, String description) {
        if (threadPool != null) {
            threadPool.execute(job, description);
        } else {
            // Without a pool each job gets its own unpooled thread.
            log.warning(this + " ThreadPoolManager is not available. Creating new thread.", null);
            Thread thread = new Thread(job, description);
            thread.start();
        }
    }


    //
    // Dependency Manager interface
    //

    void setTimer(Timer timer) {
        this.timer = timer;
        // Scheduling the first tick here starts the periodic check; each tick schedules the next.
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
        log.debug("Obtained ThreadPoolManager: " + this.threadPool, null);
    }

    void unsetThreadPool() {
        this.threadPool = null;
        log.debug("Unobtained ThreadPoolManager.", null);
    }

    void addEndPoint(TransportEndPoint endPoint) {
        // Every end point that is not a TcpConnection is stored as a binding.
        HashSet set = (endPoint instanceof TcpConnection) ? connections : bindings;

        synchronized (set) {
            set.add(endPoint);
        }

        if (log.isDebugOn()) {
            log.debug("Added " + endPoint, null);
        }
    }

    void removeEndPoint(TransportEndPoint endPoint) {
        HashSet set = (endPoint instanceof TcpConnection) ? connections : bindings;
        synchronized (set) {
            set.remove(endPoint);
        }

        if (log.isDebugOn()) {
            log.debug("Removed " + endPoint, null);
        }
    }

    /**
    * Closes all {@link com.zalnoren.mprm.net.impl.tcp.TcpEndPoint}s in the supplied set.
    */
    void closeEndPoints(HashSet set) {
        // Once the factory is closed this does nothing, so close must call it before setting the
        // flag.
        if (closed) {
            return;
        }

        HashSet snapshot;

        // work on a copy, closing an end point removes it from the set
        synchronized (set) {
            // A copy is iterated because closing an end point removes it from the set.
            snapshot = (HashSet) set.clone();
        }

        for (Iterator cons = snapshot.iterator(); cons.hasNext();) {
            TransportEndPoint endPoint = (TransportEndPoint) cons.next();
            try {
                endPoint.close();
            } catch (Throwable thr) {
                log.error(this + " error while closing end point " + endPoint, thr);
            }
        }
    }


    /**
     * Gets a packet buffer from the pool.
     * @return the buffer
     */
    public final byte[] getBuffer() {
        if (buffersPool != null) {
            return (byte[]) buffersPool.getObject();
        } else {
            // Without a pool every call allocates a fresh buffer of the default MTU, and release
            // does nothing.
            return new byte[defaultMtu];
        }
    }

    /**
     * Releases a buffer to the pool.
     * @param buffer the buffer to release
     */
    public final void releaseBuffer(byte[] buffer) {
        if (buffersPool != null) {
            buffersPool.releaseObject(buffer);
        }
    }
}
