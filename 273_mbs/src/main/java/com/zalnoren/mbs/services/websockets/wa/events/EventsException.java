package com.zalnoren.mbs.services.websockets.wa.events;

import com.zalnoren.mbs.services.websockets.Code;

/**
 * Exception thrown on processing or establishing a WebSocket connection.
 * 
 */
public final class EventsException extends RuntimeException {

    private final Code code;

    private final String userKey;

    /**
     * Constructor with required fields.
     */
    public EventsException(Code code, String message) {
        // The user key and cause are left null; getUserKey returns null unless a constructor that
        // takes a user key was used.
        this(code, message, null, null);
    }

    /**
     * Constructor with required fields.
     */
    public EventsException(Code code, String message, String userKey) {
        this(code, message, userKey, null);
    }

    /**
     * Constructor with required fields.
     */
    public EventsException(Code code, String message, Throwable cause) {
        this(code, message, null, cause);
    }

    /**
     * Standard constructor.
     */
    public EventsException(Code code, String message, String userKey, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.userKey = userKey;
    }

    /**
     * Error code to send to the remote side.
     * 
     * @return {@link Code} error code of the exception
     */
    public Code getCode() {
        return code;
    }

    /**
     * Used when discriminating the application level exception from user and system internal.
     * 
     * @return {@code String} user key defined by the throws application exception
     */
    public String getUserKey() {
        return userKey;
    }

}
