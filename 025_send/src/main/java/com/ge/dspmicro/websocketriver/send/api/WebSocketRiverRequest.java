package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;

/**
 * One request to a websocket river: data to send, or a ping, with the deadline by which the
 * server must answer.
 */
public class WebSocketRiverRequest {

    /** What a request sends. */
    public enum WebSocketSendType {
        /** Data, formatted for the server. */
        DATA,
        /** A websocket ping. */
        PING
    }

    private final WebSocketSendType type;
    private String riverName;
    private InputStream data;
    /**
     * An absolute time, not a duration: to allow 30 seconds, set System.currentTimeMillis() +
     * 30000. It is 0 until set.
     */
    private long timeout;

    /** A data request. */
    public WebSocketRiverRequest() {
        // Data requests are the default. The type cannot change after construction.
        this(WebSocketSendType.DATA);
    }

    /**
     * @param type what the request sends
     */
    public WebSocketRiverRequest(WebSocketSendType type) {
        this.type = type;
    }

    public WebSocketSendType getType() {
        return type;
    }

    public void setRiverName(String riverName) {
        this.riverName = riverName;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    /**
     * @return the deadline, in milliseconds since the epoch
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the deadline, in milliseconds since the epoch
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
