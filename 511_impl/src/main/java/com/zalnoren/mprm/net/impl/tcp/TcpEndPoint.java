/*
 * Holds the state shared by TCP bindings and connections. An end point starts in connecting,
 * accepted or binding state, moves to setup when setup finishes, and ends closed. The constructor
 * registers each end point with its factory, and the subclasses shown remove it when closing.
 * State changes are made under the lock object each subclass supplies.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * Base class for TCP end points, handling state driven tasks.
 * Holds the url, the port and the state of the end point.
 *
 */
public abstract class TcpEndPoint implements TransportEndPoint {
    
    public static final byte STATE_CONNECTING = 1;
    public static final byte STATE_ACCEPTED   = 2;
    public static final byte STATE_BINDING    = 3;
    public static final byte STATE_SETUP      = 4;
    public static final byte STATE_CLOSED     = 5;
    
    public final TcpFactory factory;
    
    public final String url;
    
    public final int port;
    
    protected TransportListener listener;
    
    protected volatile byte state;
    
    protected TcpEndPoint(TcpFactory factory, String url, int port, byte state) {
        this.factory = factory;
        this.url = url;
        this.port = port;
        this.state = state;
        factory.addEndPoint(this);
    }
    
    /**
     * Claims the end point by setting listener under the lock, so a second caller fails before
     * doSetup runs. doSetup itself runs outside the lock, which lets a close happen meanwhile.
     */
    public final void setup(TransportListener listener) throws IOException {
        
        synchronized (getStateLock()) {
            switch (state) {
                case TcpEndPoint.STATE_CONNECTING:
                case TcpEndPoint.STATE_ACCEPTED:
                case TcpEndPoint.STATE_BINDING:    break;
                case TcpEndPoint.STATE_SETUP:
                    throw new IllegalStateException
                            (this + " is already set up.");
                case TcpEndPoint.STATE_CLOSED:
                    throw new IllegalStateException
                            (this + " is closed.");
                default:                           break;
            }
            if (this.listener != null)
                throw new IllegalStateException
                        ("Another therad is already setting up " + this);
            this.listener = listener;
        }
        
        doSetup();
        
        synchronized (getStateLock()) {
            // Keeps the state closed if a close happened during doSetup.
            if (state != STATE_CLOSED)
                state = STATE_SETUP;
        }
        
    }
    
    public final String getURL() { return url; }
    
    public final String getPort() { return String.valueOf(port); }
    
    public final String getTransportType() { return factory.getProtocolScheme(); }
    
    public abstract void close();
    
    public final boolean isClosed() {
        boolean closed;
        synchronized (getStateLock()) {
            closed = (state == STATE_CLOSED);
        }
        return closed;
    }
    
    public final TransportListener getListener() { return listener; }
    
    /**
     * Subclasses return the object that guards state; setup, isClosed and the close methods all
     * synchronize on it.
     */
    protected abstract Object getStateLock();
    
    protected void doSetup() throws IOException {
        if (factory.log.isDebugOn()) {
            factory.log.debug("Setting up " + this, null);
        }
    }
    
    /**
     * Reads the volatile state without locking, which is enough for the toString text it feeds.
     */
    protected String getStateName() {
        switch (state) {
            case STATE_CONNECTING: return "connected";
            case STATE_ACCEPTED:   return "accepted";
            case STATE_BINDING:    return "binding";
            case STATE_SETUP:      return "setup";
            case STATE_CLOSED:     return "closed";
            default:               return "undefined";
        }
    }
    
}
