package com.zalnoren.mbs.services.websockets;

/**
 * Represents a status code used to indicate the reason closing a <code>WebSocket</code>.
 * <p>
 * Normally, status code 1000 indicates a normal closure; but other status codes can be used.
 * </p>
 * <p>
 * Additionally some predefined codes are made available -- these are derived from the IANA WebSocket Registry and
 * correspond to the ones from the Javascript classes's API.
 * </p>
 */
public final class Code {

    /**
     * Indicated that the connection successfully completed the purpose for which it was created.
     * <p>
     * Normal closure; the connection successfully completed the purpose for which it was created.
     * </p>
     * <p>
     * Examples of normal behavior can be:
     * <ul>
     * <li>A request was successfully completed so there are no other similar requests expected for a while.</li>
     * <li>This is the end of a transaction as there are no other expected subsequent transactions in this connection.</li>
     * <li>The connection is closed normally on the server side and it can reconnect so to maintain a constant connection. If this goes
     * on in a loop, that'll generate aggressive reconnection behavior. So the client should be careful with that and use exponential back-off
     * when reconnecting.</li>
     * </ul>
     * </p>
     */
    public static final Code NORMAL_CLOSE = new Code(1000);

    /**
     * Indicated that the endpoint is "going away".
     * <p>
     * Going Away - indicates that the endpoint is "going away", such as a server going down or a browser having navigated away from a page.
     * The browser or client sends this code to the server if for example a user goes to another web page.
     * </p>
     * <p>
     * Example of behavior when client receive this is to deregistering the peer so no messages get routed over the connection/websocket anymore.
     * After deregistration, nothing else gets done, the connection/websocket stays dormant.
     * </p>
     * <p>
     * This type of behavior can also be used to differentiate between manually closed versus abnormally closed connections so the
     * reconnection behavior can be altered in some cases.
     * </p>
     */
    public static final Code END_POINT_GOING_DOWN = new Code(1001);

    /**
     * Indicated that the endpoint has been terminated because it received a frame that violates the <i>RFC-6455</i> specification.
     * <p>
     * Protocol error - indicates that the endpoint has been terminated due to a protocol error (i.e. received a frame that violates
     * the <i>RFC-6455</i> specification).
     * </p>
     * <p>
     * Example of behavior when client receive this is to deregistering the peer so no messages get routed over the connection anymore.
     * </p>
     */
    public static final Code PROTOCOL_ERROR = new Code(1002);

    /**
     * Indicated that the endpoint has been terminated because it has received a type of data it cannot accept.
     * <p>
     * Unsupported data - indicates that the endpoint has received data of a type it cannot accept (e.g. an endpoint that only understands
     * text data may send this if it receives a binary message).
     * </p>
     * <p>
     * Example of behavior when client receive this is to deregistering the peer so no messages get routed over the connection anymore.
     * </p>
     */
    public static final Code INVALID_DATA = new Code(1003);

    /**
     * <b>Reserved</b>; do not use.
     * <p>
     * Reserved. May receive the reserved for future use status code in the future.
     * </p>
     */
    public static final Code RESERVED_FOR_FUTURE_USE = new Code(1004);

    /**
     * <b>Reserved</b>; do not use.
     * <p>
     * No status received - a reserved value and must not be set as a status code in a CloseFrame frame by an endpoint.
     * It is designated for use in applications expecting a status code to indicate that no status code was actually present.
     * </p>
     */
    public static final Code NO_STATUS_CODE = new Code(1005);

    /**
     * <b>Reserved</b>; do not use.
     * <p>
     * Abnormal closure - is a reserved value and must not be set as a status code in a CloseFrame frame by an endpoint.
     * It is designated for use in applications expecting a status code to indicate that the connection was closed abnormally.
     * </p>
     * <p>
     * Examples when this might occur:
     * <ul>
     * <li>User client lost connection with the internet or the server hosted a long way away from client is down.</li>
     * <li>Browser dies but not tab.</li>
     * <li>Server reboots or dies.</li>
     * </ul>
     * </p>
     * <p>
     * Example of behavior when this occurs client-side is to dispose and reconnect again as fast as possible until the connection/websocket is back.
     * The server-side should then close this socket and remove it from its registry to prevent leaks.
     * </p>
     * <p>
     * <strong>Note:</strong> if the closure is recognized as an outright hacking behavior, then it should be reported or blocked ad fully blocked (forever if need be).
     * </p>
     */
    public static final Code ABNORMAL_CLOSE = new Code(1006);

    /**
     * Indicated that the endpoint has been terminated because it has received data in a WebSocket message that was not consistent with the type of the message.
     * <p>
     * Invalid frame payload data - indicates that the endpoint has been terminated because it has received data within a message
     * that was not consistent with the type of the message (e.g. non-UTF-8 data within a text message).
     * </p>
     */
    public static final Code INCONSISTENT_MESSAGE = new Code(1007);

    /**
     * Indicated that the endpoint has terminated the connection because it has received a message that violates its policy.
     * <p>
     * Policy violation - indicates that the endpoint has terminated the connection because it has received a message that violates its policy.
     * This is a generic status code that can be returned when there is no other more suitable status code (e.g. 1003 or 1009) or if there is a
     * need to hide specific details about the policy.
     * </p>
     * <p>
     * Example of this could be: if the server detects multiple login failures or any other suspicious behaviors, it may be as well that the
     * close will be later determined as a malicious attempt.
     * </p>
     */
    public static final Code VIOLATED_POLICY = new Code(1008);

    /**
     * Indicated that the endpoint has terminated the connection because it has received a message that is too big for it to process.
     * <p>
     * Message too big - indicates that the endpoint has terminated because it has received a message that is too big for it to process.
     * </p>
     */
    public static final Code MESSAGE_TOO_BIG = new Code(1009);

    /**
     * Indicates that the client has terminated the connection because has expected the server negotiate one or more extensions,
     * but the server didn't return them in the response message of the WebSocket handshake.
     * <p>
     * Client requested extension - indicates that the endpoint (client) has terminated the connection because it has expected the server negotiate one or
     * more extensions, but the server didn't return them in the response message of the WebSocket handshake. The list of extensions that are
     * needed should appear in the /reason/ part of the Close frame. Note that this status code is normally used by client. Note that this status
     * code isn't used by the server, because it can fail the WebSocket handshake instead.
     * </p>
     */
    public static final Code CLIENT_REQUESTED_EXTENSION_FAIL = new Code(1010);

    /**
     * Indicated that a server has encountered an unexpected condition that prevented it from fulfilling the request.
     * <p>
     * Internal server error - indicates that a server is terminating the connection because it encountered an unexpected condition that
     * prevented it from fulfilling the request.
     * </p>
     * <p>
     * Example of cases that might trigger this include:
     * <ul>
     * <li>A service cannot be accessed</li>
     * <li>Some unexpected situation which is not caused by hacking nor forget to handle exceptions</li>
     * </ul>
     * </p>
     */
    public static final Code INTERNAL_ERROR = new Code(1011);

    /**
     * <b>Reserved</b>; do not use.
     * <p>
     * TLS handshake failure
     * </p>
     * <p>
     * The connection was closed due to a failure to perform a TLS handshake (e.g., the server certificate can't be verified).
     * </p>
     */
    public static final Code TLS_FAIL = new Code(1015);

    /**
     * The "standalone" server closes the whole server and also closes its running
     * connections.
     */
    public static final Code STANDALONE_SERVER_CLOSED = new Code(1100);

    /** The status code. */
    private final int code;

    /** Indicates if this status <code>Code</code> is sent by the remote host. */
    private final boolean isRemote;

    /**
     * Creates status <code>Code</code> with the specified code number.
     * 
     * @param code
     *            the code number.
     */
    public Code(final int code) {
        // A code built locally is never marked as remote. Use getRemoteCodeFor for codes that
        // arrived from the peer.
        this(code, false);
    }

    /**
     * Constructs the status <code>Code</code> with the specified code number.
     * 
     * @param code
     *            the code number.
     * @param isRemote
     *            <code>true</code> if this status code was sent remotely.
     */
    public Code(final int code, final boolean isRemote) {
        this.code = code;
        this.isRemote = isRemote;
    }

    /**
     * Returns the status code.
     * 
     * @return the <code>code</code> field.
     */
    public int getCode() {
        return code;
    }
    
    /**
     * Identifies if this status <code>Code</code> was sent by the remote host or not. This can be used for reconnection logic.
     * @return <code>true</code> if this status <code>Code</code> was sent by the remote host.
     */
    public boolean isRemote() {
        return isRemote;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality uses only the numeric code. A remote and a local Code with the same number are
        // equal, so isRemote must be checked separately where the origin matters.
        if (this == other) {
            return true;
        }

        // The exact class must match, so an instance of a subclass never equals a plain Code even
        // with the same number.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final Code otherCode = (Code) other;
        return (code == otherCode.code);
    }

    @Override
    public int hashCode() {
        // Hashes on code alone, which keeps it consistent with equals ignoring isRemote.
        return code;
    }

    /**
     * Returns <code>true</code> if this status code is in the <code>3000-3999</code> range; <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status code is in the <code>3000-3999</code> range; <code>false</code> otherwise.
     */
    public boolean isInIanaRange() {
        // Only the numeric range is checked. Codes below 3000, such as the predefined 1000-1015
        // ones, always give false.
        return 3000 <= code && code <= 3999;
    }

    /**
     * Returns <code>true</code> if this status code is in the <code>4000-4999</code> range; <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status code is in the <code>4000-4999</code> range; <code>false</code> otherwise.
     */
    public boolean isInApplicationsRange() {
        // Only the numeric range is checked. A code that is in range here is never also in the
        // 3000-3999 range tested above.
        return 4000 <= code && code <= 4999;
    }

    /**
     * Returns <code>true</code> if this status code is in the <code>1000-1011</code> or is <code>1015</code>; <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status code is in the <code>1000-1011</code> or is <code>1015</code>; <code>false</code> otherwise.
     */
    public boolean isPredefinedCode() {
        // The && binds tighter than ||, so this reads (1000..1011) or 1015. 1012-1014 and
        // STANDALONE_SERVER_CLOSED (1100) are not counted as predefined.
        return 1000 <= code && code <= 1011 || code == 1015;
    }
    
    /**
     * Creates <code>Code</code> and identifies it as a one sent remotely. 
     * Useful for clients to differentiate between locally originated closure frames and remote originated ones. 
     * This can be helpful for specific reconnection login implementation having different behavior based on the previous codes sent by him and if those 
     * were received. This code can be also used by servers but then <code>isRemote</code> will be marked <code>true</code> just logically.
     * @param codeNumber the code.
     * @return <code>Code</code> identifying it was sent remotely.
     */
    public static Code getRemoteCodeFor(final int codeNumber){
        // Always a new instance with isRemote true. It still equals the local constant with the
        // same number.
        return new Code(codeNumber, true);
    }

    /**
     * Returns the String representation
     */
    @Override
    public String toString() {
        // Only the number is printed; whether the code is remote does not appear.
        return "Status code: " + code;
    }
}
