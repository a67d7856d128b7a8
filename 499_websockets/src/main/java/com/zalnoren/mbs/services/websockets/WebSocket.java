package com.zalnoren.mbs.services.websockets;

import java.util.Collection;

import javax.net.ssl.SSLSession;

/**
 * Represents web socket client's connection to a server.
 * <p>
 * Using the web socket, frames can be sent in full-duplex mode. The text frames allows sending UTF-8 sequences. The binary frames allows sending arbitrary bytes.
 * </p>
 * <p>
 * Multiple WebSocketListeners can be registered for <code>WebSocket</code> so data and control events can be received from the same web socket.
 * </p>     
 */
public abstract class WebSocket implements WebSocketHandler{

    /** The web socket individual path. */
    protected final String individualUri;

    /** The websocket session id. */
    protected final String sessionId;

    /** The web socket id. */
    protected final WebSocketId id;

    /** The web socket application name. */
    protected final String applicationUri;

    /** Used sub-protocol. */
    protected final String subProtocol;

    /**
     * The web socket server id, corresponding to the cluster id of the server,
     * if the WebSockets run in a cluster, or to the hash code of the server if
     * it not run in a cluster.
     */
    private String serverId;
    
    /** Keeps the ssl session. */    
    protected SSLSession sslSession;
    
    /**
     * Creates the web socket.
     * 
     * @param individualName
     *            the individual path of the web socket.
     * @param sessionId
     *            the session id of the web socket.
     * @param id
     *            the web socket id.
     * @param webSocketsApplicationName
     *            the web sockets application name.
     * @param usedSubProtocol
     *            the used of the sub protocols.
     */
    public WebSocket(final String individualName, final String sessionId, final WebSocketId id,
            final String webSocketsApplicationName, final String usedSubProtocol) {
        // All five identity values are mandatory and are checked before any field is set, so a
        // failed check leaves no partly built socket.
        ArgumentsValidator.validateParameter("individualUri", individualName); //$NON-NLS-1$
        ArgumentsValidator.validateParameter("sessionId", sessionId); //$NON-NLS-1$
        ArgumentsValidator.validateParameter("id", id); //$NON-NLS-1$
        ArgumentsValidator.validateParameter("applicationUri", webSocketsApplicationName); //$NON-NLS-1$
        ArgumentsValidator.validateParameter("subProtocol", usedSubProtocol); //$NON-NLS-1$

        // These fields are final and fixed for the socket's lifetime. Only sslSession and serverId
        // change after construction.
        this.individualUri = individualName;
        this.sessionId = sessionId;
        this.id = id;
        this.applicationUri = webSocketsApplicationName;
        this.subProtocol = usedSubProtocol;
    }

    /**
     * Add a new <code>WebSocketListener</code>, which will start receiving notifications on any data and control events through the same web socket.
     * @param webSocketListener The registered <code>WebSocketListener</code>.
     * @return <code>true</code> if the listener was successfully added.
     */
    public abstract boolean add(final WebSocketListener webSocketListener);

    /**
     * Removes a <code>WebSocketListener</code>, no longer receiving notifications on events through the same web socket. If the listener is not currently registered, nothing will happen.
     * @param webSocketListener that will be removed.
     * @return <code>true</code> if the listener was successfully removed.
     */
    public abstract boolean remove(final WebSocketListener webSocketListener);

    /**
     * Gets all registered WebSocketListeners for this <code>WebSocket</code>.
     * @return <code>WebSocketListener</code>s that are currently used by the <code>WebSocket</code>.
     */
    public abstract Collection<WebSocketListener> getWebSocketListeners();

    /**
     * Removes all the webSocket listeners that are 
     * registered before the calling this method.
     */
    public abstract void removeAllWebSocketListeners();

    /**
     * Return the web socket's individual path.
     * @return the <code>individualUri</code> field.
     */
    public final String getIndividualUri() {
        return individualUri;
    }

    /**
     * Gets the session id of the socket.
     * @return the <code>sessionId</code> field.
     */
    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Gets the web socket id.
     * @return the <code>id</code> field.
     */
    public final WebSocketId getWebSocketId() {
        return id;
    }
    
    /**
     * Gets the name of the web sockets application that will handle the socket.
     * @return the <code>applicationUri</code> field.
     */
    public final String getApplicationUri() {
        return applicationUri;
    }

    /**
     * Gets the used sub-protocol.
     * @return returns the <code>subProtocol</code> field.
     */
    public final String getSubProtocol() {
        return subProtocol;
    }
    
    /**
     * Notifies the web sockets application and the web sockets listeners that a message is received.
     * @param text that is sent.
     */
    public abstract void onMessage(final String text);

    /**
     * Notifies the web sockets application and the web sockets listeners that a message is received.
     * @param firstTextFragment is the first part of the message.
     */
    public abstract void onContinuationStart(final String firstTextFragment);

    /**
     * Notifies the web sockets application and the web sockets listeners that a message is received.
     * @param binaryData that is received.
     */
    public abstract void onMessage(final byte[] binaryData);

    /**
     *  Notifies the web sockets application and the web sockets listeners that a message is received.
     * @param binaryData that is received.
     */
    public abstract void onContinuationStart(final byte[] binaryData);

    /**
     * Notifies the web sockets application and the web sockets listeners that a fragment is received.
     * @param isFinalFragment tells if this is the fragment is final.
     * @param fragmentText is the last fragment of the message.
     */
    public abstract void onFragment(final boolean isFinalFragment, final String fragmentText);

    /**
     * Notifies the web sockets application and the web sockets listeners that a fragment is received.
     * @param isFinalFragment tell if this is the fragment is final.
     * @param binaryData that is received.
     */
    public abstract void onFragment(final boolean isFinalFragment, final byte[] binaryData);

    /**
     * Notifies the web sockets application and the web sockets listeners that a frame is closed.
     * @param code The code.
     * @param reason The text sent with the closing frame.
     */
    public abstract void onClose(final Code code, final String reason);

    /**
     * Notifies the web sockets application and the web sockets listeners that a frame is received.
     * @param binaryData that is received.
     */
    public abstract void onPing(final byte[] binaryData);
    /**
     * Notifies the web sockets application and the web sockets listeners that a frame is received.
     * @param binaryData that is received.
     */
    public abstract void onPong(final byte[] binaryData);

    /**
     * Gives the ability the web sockets application and to the web sockets
     * listener to handle errors that occurred while sending and receiving the
     * frames.
     * @param exc is the occurred exception.
     * @param isFatal tells if the occurred error is fatal.
     */
    public abstract void onError(final Exception exc, final boolean isFatal);

    /**
     * Gives the ability the web sockets application to associate the web socket with the application.
     */
    public abstract void associateWithWebSocketApplication();

    /**
     * Gives the ability the web sockets application to disassociate the web socket from the application.
     */
    public abstract void disassociateWithWebSocketApplication();
    
    /**
     * Sets the SSL session.
     * @param sslSession the SSL session.
     */
    public final void setSslSession(final SSLSession sslSession) {
        // A null session is rejected, so once a session is set it cannot be cleared through this
        // method.
        ArgumentsValidator.validateParameter("sslSession", sslSession); //$NON-NLS-1$
        this.sslSession = sslSession;
    }
    
    /**
     * Gets the ssl session.
     * @return the <code>sslSession</code> field or <code>null</code> if the <code>WebSocket</code> is not secured.
     */
    public final SSLSession getSslSession() {
        // Stays null for a socket whose setSslSession was never called.
        return sslSession;
    }

    /**
     * Sets the web socket server id.
     * @param id The web socket server id.
     */
    public void setServerId(final String id) {
        // Unlike the SSL session, null is accepted here and clears a previously set id. The id is
        // null until set.
        this.serverId = id;
    }

    /**
     * Gets the web socket server id.
     * @return Returns the web socket server id.
     */
    public String getServerId() {
        return serverId;
    }
}
