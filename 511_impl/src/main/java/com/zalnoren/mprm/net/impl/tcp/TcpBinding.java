/*
 * A listening TCP end point with URL form scheme::port that tracks the connections set up through
 * it and closes them all when it closes. The subclass supplies doClose to release its listening
 * resource.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportBinding;

import java.util.HashSet;
import java.util.Iterator;

public abstract class TcpBinding extends TcpEndPoint implements TransportBinding {
    
    /**
     * Connections with connected clients.
     */
    private HashSet connections = new HashSet();
    
    protected TcpBinding(TcpFactory factory, int port) {
        super(factory, factory.getProtocolScheme() + "::" + port, port, STATE_BINDING);
    }
    
    public String toString() {
        return "TcpBinding[" +
                " url=" + url +
                ", state=" + getStateName() +
                " ]";
    }
    
    public final String getClientURL(String localHostAddress) {
        return factory.getProtocolScheme() + ":" + localHostAddress + ":" + port;
    }
    
    /**
     * Only the first caller passes the state check and runs the teardown. The connections are
     * copied and cleared under their own lock but closed outside it, because each TcpConnection
     * close calls removeConnection, which takes the same lock.
     */
    public final void close() {
        synchronized (getStateLock()) {
            if (state == STATE_CLOSED) return;
            state = STATE_CLOSED;
        }
        
        HashSet snapshot = null;
        synchronized (connections) {
            snapshot = (HashSet) connections.clone();
            connections.clear();
        }
        
        for (Iterator cons = snapshot.iterator(); cons.hasNext();) {
            ((TcpConnection) cons.next()).close();
        }
        
        doClose();
        
        factory.removeEndPoint(this);
        
        if (factory.log.isDebugOn()) {
            factory.log.debug("Closed " + url, null);
        }
    }
    
    protected abstract void doClose();
    
    void addConnection(TcpConnection conn) {
        synchronized (connections) {
            connections.add(conn);
        }
    }
    
    void removeConnection(TcpConnection conn) {
        synchronized (connections) {
            connections.remove(conn);
        }
    }
    
}
