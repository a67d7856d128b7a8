/*
 * Declares the property keys a river configuration dictionary uses and the getters for the values
 * parsed from it; WebSocketRiverConfigImpl reads every one of these keys as a string.
 */
package com.ge.dspmicro.websocketriver.send.api;

import java.util.UUID;

public interface IWebSocketRiverConfig {

    public final static String PROPKEY_RIVER_ID = "com.ge.dspmicro.websocketriver.send.river.uuid";
    public final static String PROPKEY_RIVER_NAME = "com.ge.dspmicro.websocketriver.send.river.name";
    public final static String PROPKEY_DESTINATION_URL = "com.ge.dspmicro.websocketriver.send.destination.url";
    public final static String PROPKEY_ZONE_HEADER_NAME = "com.ge.dspmicro.websocketriver.send.header.zone.name";
    public final static String PROPKEY_ZONE_HEADER_VALUE = "com.ge.dspmicro.websocketriver.send.header.zone.value";
    public final static String PROPKEY_TIMEOUT = "com.ge.dspmicro.websocketriver.send.timeout";

    public UUID getRiverId();

    public String getName();

    public String getDestinationUrl();

    /**
     * Read timeout in milliseconds; WebSocketRiverConfigImpl stores 10000 when the property is
     * missing or not an integer.
     */
    public int getTimeout();

    public String getZoneHeaderName();

    public String getZoneHeaderValue();

}
