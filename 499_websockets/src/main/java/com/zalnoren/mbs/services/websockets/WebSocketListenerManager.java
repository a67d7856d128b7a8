package com.zalnoren.mbs.services.websockets;

/**
 * The interface is the basis of all manager classes which register or unregister listeners.
 */
public interface WebSocketListenerManager {

    /**
     * Adds a new listener to the web socket.
     *
     * @param fragmentationListener the listener that will be added
     */
    void addListener(WebSocketListener fragmentationListener);

    /**
     * Removes an already registered listener.
     *
     * @param fragmentationListener the listener that will be removed
     */
    void removeListener(WebSocketListener fragmentationListener);

    /**
     * Attaches the registered listeners.
     */
    void attachListeners();
}
