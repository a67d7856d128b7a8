package com.zalnoren.mbs.services.websockets;

/**
 * This interface is the basis of all web socket events listeners. Each web socket application must implement it in order
 * to receive different events.
 */
public interface WebSocketListener {

    /**
     * Called when a new complete text message is received.
     *
     * @param webSocket the web socket from which the message is received
     * @param text the text message
     */
    void onMessage(WebSocket webSocket, String text);

    /**
     * Called when a new complete binary message is received.
     *
     * @param webSocket the web socket from which the message is received
     * @param data the binary message
     */
    void onMessage(WebSocket webSocket, byte[] data);

    /**
     * Called when a new fragmented text message starts. Other fragments may arrive through {@link
     * #onFragment(WebSocket, boolean, String)} call.
     *
     * @param webSocket the web socket from which the message fragment is received
     * @param fragment the continuation start fragment
     */
    void onContinuationStart(WebSocket webSocket, String fragment);

    /**
     * Called when a new fragmented binary message starts. Other fragments may arrive through {@link
     * #onFragment(WebSocket, boolean, byte[])} call.
     *
     * @param webSocket the WebSocket from which the message fragment is received
     * @param fragment the continuation start fragment
     */
    void onContinuationStart(WebSocket webSocket, byte[] fragment);

    /**
     * Called when a new fragment of a text message is received.
     *
     * @param webSocket the web socket from which the fragment is received
     * @param fin true in case it is the last fragment, or false otherwise
     * @param fragment the fragment
     */
    void onFragment(WebSocket webSocket, boolean fin, String fragment);

    /**
     * Called when a new fragment of a binary message is received.
     *
     * @param webSocket the web socket from which the fragment is received
     * @param fin true in case it is the last fragment, or false otherwise
     * @param fragment the fragment
     */
    void onFragment(WebSocket webSocket, boolean fin, byte[] fragment);

    /**
     * Called when the specified <tt>webSocket</tt> is closed.
     *
     * @param webSocket the web socket that is being closed
     * @param code the reason for closing
     * @param reason the explanation for closing
     */
    void onClose(WebSocket webSocket, Code code, String reason);

    /**
     * Called when a ping is received.
     *
     * @param webSocket the web socket from which the ping is received
     * @param payload the data send by the client
     */
    void onPing(WebSocket webSocket, byte[] payload);

    /**
     * Called when a pong is received.
     *
     * @param webSocket the web socket from which the pong is received
     * @param payload the data send by the client with the ping
     */
    void onPong(WebSocket webSocket, byte[] payload);

    /**
     * Called in case of exception during the frames exchange between the server and the client.
     *
     * @param webSocket the web socket to which the error relates
     * @param cause the reason for the error
     * @param fatal true if the error is fatal, or false otherwise
     */
    void onError(WebSocket webSocket, Exception cause, boolean fatal);
}
