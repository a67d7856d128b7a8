package com.zalnoren.mbs.impl.services.websockets.util;

import com.zalnoren.mbs.impl.services.websockets.PongWaiting;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;

/**
 * The constants of the whole implementation.
 *
 */
public final class Constants {

    /**
     * The name of the protocol.
     */
    public static final String PROTOCOL = "websocket";
    /**
     * The server session identifier.
     */
    public static final String SERVER_SESSION_ID = "Standalone server sessionId";
    /**
     * UPGRADE HTTP header key
     */
    public static final String UPGRADE_KEY = "upgrade";
    /**
     * UPGRADE HTTP header value
     */
    public static final String UPGRADE = "websocket";
    /**
     * CONNECTION HTTP header key
     */
    public static final String CONNECTION_KEY = "connection";
    /**
     * CONNECTION HTTP header value
     */
    public static final String CONNECTION = "upgrade";
    /**
     * The string representation of the reason due to which the WebSockets will be closed.
     */
    public static final String REASON_SESSION_ID = "Closing all WebSockets that are associated with sessionId: ";
    /**
     * Internal error.
     */
    public static final String INTERNAL_ERROR = "Internal error!";
    /**
     * The reason for all of the closed WebSockets.
     */
    public static final String REASON_ALL = "Closing all WebSockets!";
    /**
     * The reason when the WebSocket service is down.
     */
    public static final String SERVICE_DOWN = "The WebSocketApplication is down!";

    /**
     * Starting string of a message that should not be handled (ignored).
     */
    public static final String IGNORED_MESSAGE_START = "&#!^@#$";

    /**
     * Standalone server thread name prefix.
     */
    public static final String STANDALONE_THREAD_NAME = "The standalone Server Thread with pid: ";

    /**
     * The WebSockets standalone server configuration name.
     */
    public static final String STANDALONE_CONFIGURATION = "WebSocketsServer";

    /**
     * The WebSockets configuration name.
     */
    public static final String WEBSOCKETS_CONFIGURATION = "WebSockets";

    /**
     * Message used when the WebSocket is closing and data has to be written.
     */
    public static final String WEBSOCKET_IS_CLOSING = "WebSocket is closing";

    /**
     * Standalone server configuration description.
     */
    public static final String STANDALONE_SERVER_CONFIGURATION = "Standalone Server Configuration";

    /**
     * WebSocket server port description.
     */
    public static final String WEB_SOCKET_SERVER_PORT = "WebSocket Server port";

    /**
     * SSLSocketFactory filter description
     */
    public static final String SSLSOCKET_FACTORY_FILTER = "SSLSocketFactory filter";

    /**
     * Socket SO_TIMEOUT description
     */
    public static final String SOCKET_SO_TIMEOUT_SECONDS = "Socket SO_TIMEOUT (seconds)";

    /**
     * ServerSocket listen backlog length queue description
     */
    public static final String BACKLOG_LENGTH_QUEUE = "The ServerSocket listen backlog length queue";

    /**
     * Hostname description
     */
    public static final String HOSTNAME = "Hostname";

    /**
     * Scope description
     */
    public static final String SCOPE = "Scope";

    /**
     * Restart the standalone secure server
     */
    public static final String RESTART_SERVER = "Restart Secure Standalone Server";

    /**
     * Start the standalone default server
     */
    public static final String START_DEFAULT_SERVER = "Start default standalone server";

    /**
     * Stop the connected websockets only for the secure standalone server.
     */
    public static final String STOP_CONNECTED_WEBSOCKETS = "Stop connected websockets only for Secure Server";

    /**
     * SSLSocket Server port name
     */
    public static final String PORT = "port";

    /**
     * SSLSocketFactory filter name
     */
    public static final String FILTER = "filter";

    /**
     * Restart action name
     */
    public static final String RESTART = "restart";

    /**
     * Stop action name
     */
    public static final String STOP = "stopConnectedWebSockets";

    /**
     * The unique server identifier
     */
    public static final String SERVER_ID = "serverId";

    /**
     * The HTTP server identifier
     */
    public static final String HTTP_SERVER_ID = "http.server";

    /**
     * The HTTP context identifier
     */
    public static final String HTTP_CONTEXT = "httpContext";

    /**
     * The default HTTP context property.
     */
    public static final String DEFAULT_HTTP_CONTEXT = "policyadmin.http.websockets";

    /**
     * Default back log size.
     */
    public static final int DEFAULT_BACKLOG = 100;

    /**
     * Default standalone server port
     */
    public static final int DEFAULT_SERVER_PORT = 8082;

    /**
     * Response buffer size
     */
    public static final int RESP_BUFFER_SIZE = 1024;

    /**
     * The size of the masking key
     */
    public static final int MASK_SIZE = 4;

    /**
     * The integer value represented as bit mask 0XFF.
     */
    public static final int UNSIGNED_MASK = 0xFF;

    /**
     * If the thrown exception is fatal and the WebSocket should be closed.
     */
    public static final boolean FATAL = true;

    /**
     * Event id. Define a ping trigger.
     */
    public static final int PING_EVENT = 111;

    /**
     * Event id. Define a trigger that starts the WebSocketApplication cleaner.
     */
    public static final int CLEANER_EVENT = 112;

    /**
     * Ping message serialized as binary WebSocket message, which is a byte array.
     */
    public static final byte[] PING_MSG = "Gateway runtime WebSocket ping".getBytes();

    /**
     * The PING frame.
     */
    public static final PingFrame PING_FRAME = new PingFrame(PING_MSG);

    /**
     * The PONG state indicating that application does not waits for the PONG reply.
     */
    public static final PongWaiting PONG_IS_NOT_WAITED = new PongWaiting();

    /**
     * This timeout specifies the time the socket will wait for a packet from the client during the open connection.
     */
    public static final int DEFAULT_SO_TIMEOUT = 60;

    /**
     * Hidden default constructor.
     */
    private Constants() {
    }
}
