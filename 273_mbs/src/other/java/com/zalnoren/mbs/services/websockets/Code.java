package com.zalnoren.mbs.services.websockets;

/**
 * Class representing websockets status code.
 */
@Deprecated
public final class Code {

    private final int code;

    private final boolean isRemote;

    /**
     * Defines close reason: Normal closure; the connection successfully completed whatever purpose for
     * which it was created.
     */
    public static final Code NORMAL_CLOSE = new Code(1000);

    /**
     * Defines close reason: the endpoint is "going away", such as a server going down or a browser having
     * navigated away from a page.
     */
    public static final Code END_POINT_GOING_DOWN = new Code(1001);

    /**
     * Indicates that an endpoint is terminating the connection due to a protocol error.
     */
    public static final Code PROTOCOL_ERROR = new Code(1002);

    /**
     * Indicates that an endpoint is terminating the connection because it has received a type of data it
     * cannot accept.
     */
    public static final Code INVALID_DATA = new Code(1003);

    /**
     * Reserved.
     */
    public static final Code RESERVED_FOR_FUTURE_USE = new Code(1004);

    /**
     * Indicates a reserved WebSocket close status code (at least it should not be generated in WebSocket
     * CLOSE control frame).
     */
    public static final Code NO_STATUS_CODE = new Code(1005);

    /**
     * Indicates a reserved WebSocket close status code (at least it should not be generated in WebSocket
     * CLOSE control frame).
     */
    public static final Code ABNORMAL_CLOSE = new Code(1006);

    /**
     * Indicates that an endpoint is terminating the connection because it has received inconsistent message
     * (e.g. data that is not consistent with the type of the message).
     */
    public static final Code INCONSISTENT_MESSAGE = new Code(1007);

    /**
     * Indicates that an endpoint is terminating the connection because it has received a message that
     * violates its policy.
     */
    public static final Code VIOLATED_POLICY = new Code(1008);

    /**
     * Indicates that an endpoint is terminating the connection because it has received a message too big
     * to process.
     */
    public static final Code MESSAGE_TOO_BIG = new Code(1009);

    /**
     * Indicates that the server does not support the extensions the client negotiated.
     */
    public static final Code CLIENT_REQUESTED_EXTENSION_FAIL = new Code(1010);

    /**
     * Indicates that a server is terminating the connection because it could not fulfill a request for
     * unexpected condition.
     */
    public static final Code INTERNAL_ERROR = new Code(1011);

    /**
     * Indicates a special case where the TLS handshake failed.
     */
    public static final Code TLS_FAIL = new Code(1015);

    /**
     * Non-standard code used when a standalone server closes.
     */
    public static final Code STANDALONE_SERVER_CLOSED = new Code(1100);

    /**
     * Constructor.
     * 
     * @param code status code number
     */
    public Code(int code) {
        this(code, false);
    }

    /**
     * Constructor.
     * 
     * @param code status code number
     * @param isRemote {@code true} if the status code is sent from the remote side to this side
     */
    public Code(int code, boolean isRemote) {
        this.code = code;
        this.isRemote = isRemote;
    }


    /**
     * @return the status code number
     */
    public int getCode() {
        return code;
    }

    /**
     * @return {@code true} if the status code is sent from the remote side to this side
     */
    public boolean isRemote() {
        return isRemote;
    }

    /**
     * A code received remotely equals the local code with the same number, for example
     * getRemoteCodeFor(1000) equals NORMAL_CLOSE.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        // getClass is compared, so a subclass instance never equals a Code; the class is final
        // anyway.
        if (other == null || getClass() != other.getClass())
            return false;

        Code otherCode = (Code) other;

        return code == otherCode.code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    /**
     * Indicates that the predefined status code is in the range 3000-3999 - IANA allocated, requires
     * registration.
     * 
     * @return {@code true} if the status code is in range 3000-3999, {@code false} otherwise
     */
    public boolean isInIanaRange() {
        return 3000 <= this.code && this.code <= 3999;
    }

    /**
     * Indicates that the predefined status code is in the range 4000-4999 - Private Use 4000-4999.
     * 
     * @return {@code true} if the status code is in range 4000-4999, {@code false} otherwise
     */
    public boolean isInApplicationsRange() {
        return 4000 <= this.code && this.code <= 4999;
    }

    /**
     * Indicates that the status code is one of the predefined by this class.
     * 
     * @return {@code true} if the status code is defined by this class, {@code false} otherwise
     */
    public boolean isPredefinedCode() {
        // 1012 to 1014 are excluded and 1015 is included; STANDALONE_SERVER_CLOSED (1100) is
        // defined here but counts as not predefined.
        return (1000 <= this.code && this.code <= 1011) || this.code == 1015;
    }

    /**
     * Get status code to be created by number (if it is used by the remote side, this code should be constructed in
     * order to tell that this code is with remote meaning).
     * 
     * @param code number of the status code
     * @return status code instance
     */
    public static Code getRemoteCodeFor(int code) {
        return new Code(code, true);
    }

    @Override
    public String toString() {
        return "Status code: " + code;
    }

}
