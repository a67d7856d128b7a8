package com.zalnoren.mbs.services.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface WebSocketHandler {

    /**
     * The most critical and complex method that controls a web socket session. It requires from the
     * handler to preform a HTTP handshake according to the WebSocket protocol version specified by
     * the header field <code>Sec-WebSocket-Version</code>. After successfully verifying the
     * protocol, the handler communicates with the client device by reading from and writing to the
     * supplied streams. The method should return after closing the opened streams.
     *
     * @param sessionId - an identifier of the HTTP session.
     * @param headers - a map of all HTTP header fields received from the client device.
     * @param in - stream where the client messages are read.
     * @param out - stream where the abstract WebSocket server sends messages to the client.
     */
    public void handleSession(String sessionId, Map<String, String> headers,
            InputStream in, OutputStream out);
}
