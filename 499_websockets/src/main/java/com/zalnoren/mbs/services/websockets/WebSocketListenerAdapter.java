/*
 * Implements every WebSocketListener callback with an empty body, so a subclass overrides only the
 * events it cares about and the rest are ignored.
 */
package com.zalnoren.mbs.services.websockets;

/**
 * The class is an adapter which contains no-op methods that can be implemented.
 */
public class WebSocketListenerAdapter implements WebSocketListener {

    @Override
    public void onContinuationStart(WebSocket webSocket, String fragment) {
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
    }

    @Override
    public void onContinuationStart(WebSocket webSocket, byte[] fragment) {
    }

    @Override
    public void onMessage(WebSocket webSocket, byte[] data) {
    }

    @Override
    public void onFragment(WebSocket webSocket, boolean fin, String fragment) {
    }

    @Override
    public void onFragment(WebSocket webSocket, boolean fin, byte[] fragment) {
    }

    /**
     * Without an override the subclass gets no notice that the socket closed.
     */
    @Override
    public void onClose(WebSocket webSocket, Code code, String reason) {
    }

    @Override
    public void onPing(WebSocket webSocket, byte[] payload) {
    }

    @Override
    public void onPong(WebSocket webSocket, byte[] payload) {
    }

    /**
     * Errors, fatal ones included, are dropped unless a subclass overrides this.
     */
    @Override
    public void onError(WebSocket webSocket, Exception cause, boolean fatal) {
    }
}
