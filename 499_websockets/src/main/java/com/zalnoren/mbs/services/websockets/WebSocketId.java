/*
 * Identifies one WebSocket connection by a process-wide sequence number plus creation details
 * taken from the HTTP request. The constructor validates both arguments, takes the next counter
 * value, records a tick and a formatted creation time, and copies the client address, host and
 * user-agent entries, using placeholder text when the last two are absent. Afterwards only the
 * closing time changes, through setTimeOfClosing, which reuses the instance's own formatter.
 * Equality and hashing use the id, tick, application name and creation time, and leave out the
 * request details and closing time.
 */
package com.zalnoren.mbs.services.websockets;

import com.zalnoren.util.time.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A class that represents the WebSocket ID. The ID is unique among other WebSockets.
 */
public final class WebSocketId {

    /**
     * Shared by all instances; incrementAndGet makes the first id 1 and gives each constructor
     * call a distinct value even when threads construct at once.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0);

    /**
     * The HH field is the 24-hour clock, so 14:05 and 02:05 format differently.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * The lookup uses this exact lowercase string as the map key.
     */
    private static final String HOST = "host";
    private static final String USER_AGENT = "user-agent";

    private final long id;
    private final String webSocketApplicationName;
    /**
     * Taken from Time.getTick at construction; it has no getter and is read only by equals and
     * hashCode.
     */
    private final long timeSinceCreated;
    private final String timeOfCreation;
    private final String remoteAddress;
    private final String host;
    private final String userAgent;
    private final SimpleDateFormat dateFormat;
    /**
     * The only non-final field; it stays null until setTimeOfClosing runs, and toString reports
     * null as still open.
     */
    private String timeOfClosing;

    /**
     * The constructor of the class.
     *
     * @param webSocketApplicationName the name of the WebSocket application instance
     * @param requestParameters the parameters of the HTTP request
     */
    public WebSocketId(String webSocketApplicationName, Map<String, Object> requestParameters) {
        ArgumentsValidator.validateParameter("webSocketApplicationName", webSocketApplicationName);
        ArgumentsValidator.validateParameter("requestParameters", requestParameters);

        this.id = COUNTER.incrementAndGet();
        this.webSocketApplicationName = webSocketApplicationName;

        this.timeSinceCreated = Time.getTick();
        Date date = new Date();
        // Kept as a field so the closing time is formatted with the same pattern, default locale
        // and time zone as the creation time.
        this.dateFormat = new SimpleDateFormat(FORMAT);
        this.timeOfCreation = dateFormat.format(date);

        // Unlike host and user-agent, a missing address is stored as null with no placeholder; a
        // non-String value makes the cast throw ClassCastException.
        this.remoteAddress = (String) requestParameters.get("mbs.http.client.address");

        String host = (String) requestParameters.get(HOST);
        this.host = host != null ? host : "missing the host info";

        String userAgent = (String) requestParameters.get(USER_AGENT);
        this.userAgent = userAgent != null ? userAgent : "missing the user-agent info";
    }

    /**
     * @return the unique ID
     */
    public long getId() {
        return id;
    }

    /**
     * @return the WebSocket application name
     */
    public String getWebSocketApplicationName() {
        return webSocketApplicationName;
    }

    /**
     * @return the time of creation
     */
    public String getTimeOfCreation() {
        return timeOfCreation;
    }

    /**
     * @return the remote address
     */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * @return the time of closing
     */
    public String getTimeOfClosing() {
        return timeOfClosing;
    }

    /**
     * Set the time of closing
     */
    public void setTimeOfClosing(Date date) {
        // Each call overwrites the previous closing time.
        timeOfClosing = dateFormat.format(date);
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the user agent
     */
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String toString() {
        String timeOfClosingVal = (timeOfClosing == null) ? "The WebSocket is still open" : timeOfClosing;

        return "WebSocketId{" +
                "id=" + id +
                ", webSocketApplicationName='" + webSocketApplicationName + '\'' +
                ", remoteAddress='" + remoteAddress + '\'' +
                ", timeOfCreation='" + timeOfCreation + '\'' +
                ", timeOfClosing='" + timeOfClosingVal + '\'' +
                ", host='" + host + '\'' +
                ", userAgent='" + userAgent + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WebSocketId that = (WebSocketId) o;
        if (id != that.id) {
            return false;
        }
        if (timeSinceCreated != that.timeSinceCreated) {
            return false;
        }
        if (!webSocketApplicationName.equals(that.webSocketApplicationName)) {
            return false;
        }
        return timeOfCreation.equals(that.timeOfCreation);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, and mixes in exactly
        // the fields equals compares, so equal objects hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + webSocketApplicationName.hashCode();
        result = 31 * result + (int) (timeSinceCreated ^ (timeSinceCreated >>> 32));
        result = 31 * result + timeOfCreation.hashCode();
        return result;
    }
}
