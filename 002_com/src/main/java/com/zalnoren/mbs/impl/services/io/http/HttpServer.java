/*
 * Exposes an HttpService servlet alias as a StreamConnectionNotifier, so that each incoming HTTP
 * request becomes a stream connection returned by acceptAndOpen. The servlet calls getStream on
 * the request thread, which puts a new HttpServerStream in the newStream slot and wakes the thread
 * waiting in acceptAndOpen. That request thread then blocks until the stream is closed. The synch
 * monitor guards the waiting flag, the newStream slot and closed, while the server's own monitor
 * guards the clients list.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpService;

/**
 * HTTP server connection manager
 */
class HttpServer
    implements StreamConnectionNotifier, HttpConn {

    HttpProvider provider;
    HttpService http;
    String alias;
    private int timeout;
    private HttpServletImpl servlet;
    /**
     * Streams created for this server; HttpServerStream adds and removes itself while holding this
     * server's monitor.
     */
    ArrayList clients;
    private boolean waiting;
    /**
     * Lock and wait/notify object for the hand-off between acceptAndOpen and getStream.
     */
    Object synch = new Object();
    /**
     * Single hand-off slot; acceptAndOpen clears it before waiting, so only a stream posted during
     * that wait is returned.
     */
    private HttpServerStream newStream;
    private boolean closed;

    HttpServer(String alias, int timeout, HttpService http)
        throws IOException {
        provider = Activator.httpProvider;
        this.http = http;
        this.alias = alias;
        this.timeout = timeout;
        this.closed = false;
        this.newStream = null;
        this.clients = new ArrayList(10);
        this.servlet = new HttpServletImpl(this);
        try {
            // Any registration failure, checked or not, is rethrown as an IOException carrying the
            // throwable's text.
            http.registerServlet(alias, servlet, null, new HttpContexImpl());
        } catch (Throwable ex) {
            throw new IOException(ex.toString());
        }
        if(Activator.LOG_DEBUG) {
            Activator.log.debug(NLS.fmt(Messages.OPENED_ALIAS, alias), null);
        }
    }

    public StreamConnection acceptAndOpen()
        throws IOException {

        if (closed) {
            throw new IOException(Messages.ERR_CLOSED);
        }
        HttpServerStream newStream;
        synchronized (synch) {
            this.newStream = null;
            this.waiting = true;
            // A zero timeout means no limit, because wait(0) blocks until notified.
            boolean inf = timeout == 0;
            long rem = timeout;
            // a zero timeout waits without limit
            while ((inf || rem > 0) && !closed && this.newStream == null) {
                long start = Time.getTick();
                try {
                    synch.wait(inf ? 0 : rem);
                } catch (InterruptedException e) {
                    // Loop
                }
                // Each pass takes off the elapsed ticks plus 10, so the loop ends slightly early;
                // with a timeout of 100 and a wake after 50 ticks, 40 remains.
                rem -= Time.getTick() - start + 10;
            }
            this.waiting = false;
            if (this.closed) {
                throw new IOException(Messages.ERR_CLOSED);
            }
            // The wait ended by timeout with no request, so a plain IOException is thrown.
            if (this.newStream == null) {
                throw new IOException();
            }
            newStream = this.newStream;
        }
        return newStream;
    }


    /**
     * Called on the servlet thread for each request. If no acceptAndOpen call is waiting, the
     * stream is not handed over and the call returns at once.
     */
    void getStream(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        HttpServerStream ret = new HttpServerStream(this, req, resp);
        boolean block = false;
        synchronized (synch) {
            if (waiting) {
                newStream = ret;
                synch.notifyAll();
                block = true;
            }
        }
        // Blocks the request thread until the accepting side closes the stream, so the servlet
        // response stays open while that side uses it.
        if (block) {
            synchronized (ret) {
                while (!ret.closed) {
                    try {
                        ret.wait();
                    } catch (InterruptedException e) {
                        // Loop
                    }
                }
            }
        }
    }

    public void close() {
        close(true);
    }

    /**
     * Setting closed and notifying first makes any waiting acceptAndOpen throw ERR_CLOSED before
     * the alias is unregistered. An unregister failure is only logged, so cleanup still goes on.
     * Removal from provider.serverConns happens only when remove is true.
     */
    public void close(boolean remove) {
        synchronized (synch) {
            if (closed) {
                return;
            }
            closed = true;
            synch.notifyAll();
        }
        try {
            http.unregister(alias);
        } catch (Exception ex) {
            Activator.log.warning(Messages.ERR_UNREGISTER_ALIAS, ex);
        }
        if (remove) {
            synchronized (provider) {
                provider.serverConns.remove(this);
            }
        }
        // Holds the same monitor that streams take to change clients while the list is handed to
        // provider.closeConns.
        synchronized (this) {
            provider.closeConns(clients);
        }
        if(Activator.LOG_DEBUG) {
            Activator.log.debug(NLS.fmt(Messages.CLOSED_ALIAS , alias), null);
        }
    }

    public boolean isClosed() {
        return closed;
    }
};
