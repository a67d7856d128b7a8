package com.ge.dspmicro.tcpsocketserver.impl;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * The settings of one TCP socket server, taken from its factory configuration (the keys and
 * defaults of {@link TCPSocketServerImpl}'s metatype): port, session and message limits, idle
 * sleep and timeout, and mode. The address it binds to is the system property
 * {@value #BIND_ADDRESS} (127.0.0.1 by default).
 */
class SocketServerConfig {

    /** How the server frames the messages of its clients. */
    enum Mode {
        PROTOBUF,
        RAW
    }

    static final String BIND_ADDRESS = "com.ge.dspmicro.tcpsocketserver.bind.address";

    private static final String PORT = "com.ge.dspmicro.tcpsocketserver.port";
    private static final String MAX_SESSIONS = "com.ge.dspmicro.tcpsocketserver.max_sessions";
    private static final String MAX_MSG_BYTES = "com.ge.dspmicro.tcpsocketserver.max_msg_bytes";
    private static final String IDLE_SLEEP_MS = "com.ge.dspmicro.tcpsocketserver.idle_sleep_ms";
    private static final String IDLE_TIMEOUT = "com.ge.dspmicro.tcpsocketserver.idle_timeout";
    private static final String MODE = "com.ge.dspmicro.tcpsocketserver.mode";

    /**
     * Defaults hold until a commit gives the key. Each field is volatile, so a commit on one
     * thread is seen by readers, but each getter reads alone and may pair values from two commits.
     */
    private volatile int port = 3775;
    private volatile int maxSessions = 10;
    private volatile int maxMsgBytes = 4096;
    private volatile long idleSleepMs = 10;
    private volatile long idleTimeoutMs = 600000;
    private volatile Mode mode = Mode.PROTOBUF;

    /**
     * Checks the values given; a key left out keeps its value.
     *
     * @throws ConfigurationException naming the first key whose value is missing, not a number or out of range
     */
    void validateProps(Dictionary<?, ?> props) throws ConfigurationException {
        // Only the port must be present. Every other key may be left out and keeps its current
        // value.
        if (props == null || props.get(PORT) == null) {
            throw new ConfigurationException(PORT, "required");
        }
        // Ranges are inclusive: port 0 to 65535, at least 1 session, messages of at least 256
        // bytes, and an idle sleep of 0 or more.
        number(props, PORT, 0, 65535);
        number(props, MAX_SESSIONS, 1, Integer.MAX_VALUE);
        number(props, MAX_MSG_BYTES, 256, Integer.MAX_VALUE);
        number(props, IDLE_SLEEP_MS, 0, Long.MAX_VALUE);
        number(props, IDLE_TIMEOUT, Long.MIN_VALUE, Long.MAX_VALUE);
        Object value = props.get(MODE);
        if (value != null) {
            try {
                // The mode is trimmed but case-sensitive: " RAW " passes, "raw" is rejected.
                Mode.valueOf(value.toString().trim());
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException(MODE, "not a mode: " + value, e);
            }
        }
    }

    /** Takes the values given (checked by {@link #validateProps}); a key left out keeps its value. */
    void commitProps(Dictionary<?, ?> props) {
        if (props == null) {
            return;
        }
        if (props.get(PORT) != null) {
            // These casts keep the value only because validateProps limited these keys to the int
            // range.
            port = (int) parse(props.get(PORT));
        }
        if (props.get(MAX_SESSIONS) != null) {
            maxSessions = (int) parse(props.get(MAX_SESSIONS));
        }
        if (props.get(MAX_MSG_BYTES) != null) {
            maxMsgBytes = (int) parse(props.get(MAX_MSG_BYTES));
        }
        if (props.get(IDLE_SLEEP_MS) != null) {
            idleSleepMs = parse(props.get(IDLE_SLEEP_MS));
        }
        if (props.get(IDLE_TIMEOUT) != null) {
            idleTimeoutMs = parse(props.get(IDLE_TIMEOUT));
        }
        if (props.get(MODE) != null) {
            // Throws IllegalArgumentException for a mode that validateProps would have rejected.
            mode = Mode.valueOf(props.get(MODE).toString().trim());
        }
    }

    private static void number(Dictionary<?, ?> props, String key, long min, long max) throws ConfigurationException {
        Object value = props.get(key);
        if (value == null) {
            return;
        }
        long number;
        try {
            number = parse(value);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(key, "not a number: " + value, e);
        }
        if (number < min || number > max) {
            throw new ConfigurationException(key, "out of range: " + value);
        }
    }

    private static long parse(Object value) {
        // A Number is truncated, so 10.9 gives 10. Text is trimmed and must be a whole number: "
        // 3775 " gives 3775, but "3775.0" fails.
        return (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    int getPort() {
        return port;
    }

    int getMaxSessions() {
        return maxSessions;
    }

    int getMaxMsgBytes() {
        return maxMsgBytes;
    }

    long getIdleSleepMs() {
        return idleSleepMs;
    }

    long getIdleTimeoutMs() {
        return idleTimeoutMs;
    }

    Mode getMode() {
        return mode;
    }

    /** @return the address the server binds to */
    String getBindAddress() {
        // Read on every call, so a changed property applies from the next call.
        return System.getProperty(BIND_ADDRESS, "127.0.0.1");
    }
}
