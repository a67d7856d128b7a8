/*
 * Base for one socket connection; binding is null when the connection belongs to no TcpBinding.
 * Subclasses supply the wire format: packet creation, sending data, ping and pong. Incoming pings,
 * pongs and data refresh latestProofOfLife, and data is passed to the listener given in setup.
 * Closing runs once: it closes the socket, detaches from binding and factory, then notifies the
 * listener.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * Connection towards a client, either incoming or outgoing.
 * Handles ping and pong like heartbeats.
 * 
 */
public abstract class TcpConnection extends TcpEndPoint implements TransportConnection {
    
    protected TcpBinding binding;
    
    protected int mtu;
    
    protected Socket socket;
    
    /**
     * Millisecond time of the last ping, pong or data received, or of construction;
     * package-private so other TCP classes can read it.
     */
    long latestProofOfLife;
    
    private Object context;
    
    public TcpConnection(TcpFactory factory, Socket socket, TcpBinding binding, byte state) {
        // URL is scheme:remoteHost:remotePort, and port holds the remote port, not the local one.
        super(factory,
                factory.getProtocolScheme() + ':' +
                socket.getInetAddress().getHostAddress() + ':' +
                socket.getPort(),
                socket.getPort(), state);
        this.socket = socket;
        this.binding = binding;
        latestProofOfLife = System.currentTimeMillis();
    }
    /**
     * describes the connection with its url, state and local port
     */
    public String toString() {
        return "TcpConnection[" +
                " url=" + url +
                ", state=" + getStateName() +
                ", localPort: " + (socket != null ? (socket.getLocalPort() + "") : "none") +
                " ]";
    }
    
    public final Buffer getBufferedOutput() throws IOException {
        return createOutgoingPacket();
    }
    
    public final String getAddress() {
        return socket.getInetAddress().getHostAddress();
    }
    
    public final void setConnectionContext(Object connectionContext) {
        this.context = connectionContext;
    }
    
    public final Object getConnectionContext() {
        return context;
    }
    
    public final void close() {
        // The public close reports reason 0 and a null message to the listener.
        close(0, null);
    }
    
    public abstract int getVersion();
    
    protected void doSetup() throws IOException {
        super.doSetup();
        // Joining the binding's set here means a later binding close also closes this connection.
        if (binding != null) binding.addConnection(this);
        
        socket.setTcpNoDelay(factory.tcpNoDelay);
    }
    
    protected abstract void doClose(int reason);
    
    protected abstract void sendPing() throws IOException;
    
    protected abstract void sendPong() throws IOException;
    
    protected abstract void sendData(TcpPacket packet) throws IOException;
    
    protected abstract TcpPacket createIncommingPacket() throws IOException;
    
    protected abstract TcpPacket createOutgoingPacket() throws IOException;
    
    protected final void processPing() {
        latestProofOfLife = System.currentTimeMillis();
        if (factory.log.isDebugOn()) {
            factory.log.debug(this + ": received PING.");
        }
        
        // Peers reporting a version below 3 get no pong, but their ping has still been counted as
        // proof of life.
        if (getVersion() < 3) {
            factory.log.debug(this + ": Version is " +
                    getVersion() + ". Will not send pong");
            return;
        }
        
        try {
            sendPong();
        } catch (IOException ioe) {
            factory.log.debug
                    (this + ": error sending PONG. Closing connection.");
            close(2, null);
        }
    }
    
    protected final void processPong() {
        if (factory.log.isDebugOn()) {
            long inactivity = System.currentTimeMillis() - latestProofOfLife;
            factory.log.debug
                    (this + ": received PONG after " + inactivity + " millis inactivity");
        }
        latestProofOfLife = System.currentTimeMillis();
    }
    
    /**
     * Each data event builds a fresh incoming packet and an outgoing reply packet for the
     * listener. Any Throwable is logged rather than thrown, with a separate message if the
     * connection closed meanwhile.
     */
    protected final void processData() {
        latestProofOfLife = System.currentTimeMillis();
        try {
            listener.dataReceived
                    (this, createIncommingPacket(), createOutgoingPacket());
        } catch (Throwable thr) {
            String message;
            if (isClosed()) {
                message = "Delivery of " + this +
                        " yelded exception during connection closure.";
            } else {
                message = "Error delivering " + this;
            }
            factory.log.error(message, thr);
        }
    }
    
    /**
     * The lock-guarded check makes close run once: only the first caller runs doClose, closes the
     * socket, detaches and notifies. Socket close errors are ignored, and a failing listener is
     * only logged.
     */
    protected final void close(int reason, String message) {
        synchronized (getStateLock()) {
            if (state == STATE_CLOSED) return;
            state = STATE_CLOSED;
        }
        
        doClose(reason);
        
        try {
            socket.close();
        } catch (IOException ioe) {}
        
        if (binding != null) binding.removeConnection(this);
        
        factory.removeEndPoint(this);
        
        if (factory.log.isDebugOn()) {
            factory.log.debug(
                    "Closed " + url + ". Reason: " + reason +
                    ", Message: " + message, null);
        }
        
        try {
            if (listener != null) {
                listener.connectionClosed(this, reason, message);
            }
        } catch (Throwable thr) {
            factory.log.error
                    ("Error calling connectionClosed() on " + listener, thr);
        }
    }
}
