package com.ge.dspmicro.websocketriver.send.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

/**
 * Adds to the websocket opening request the headers the time series server asks for: the zone
 * header, the bearer access token and the origin.
 */
public class PredixTimeSeriesServiceClientConfigurator extends ClientEndpointConfig.Configurator {

    private final String destinationUrl;
    private final String zoneHeaderName;
    private final String zoneHeaderValue;
    private final String accessToken;

    /**
     * @param destinationUrl the server's URL, sent as the origin
     * @param zoneHeaderName the name of the zone header
     * @param zoneHeaderValue the zone
     * @param accessToken the bearer access token
     */
    public PredixTimeSeriesServiceClientConfigurator(String destinationUrl, String zoneHeaderName,
            String zoneHeaderValue, String accessToken) {
        this.destinationUrl = destinationUrl;
        this.zoneHeaderName = zoneHeaderName;
        this.zoneHeaderValue = zoneHeaderValue;
        this.accessToken = accessToken;
    }

    @Override
    public void beforeRequest(Map<String, List<String>> headers) {
        // Called by the websocket container before the opening handshake. put replaces any value
        // already there, and each header gets a single value in a list that cannot be changed.
        headers.put(zoneHeaderName, Collections.singletonList(zoneHeaderValue));
        // The token is sent as given after "Bearer ", so it must not already carry that prefix.
        headers.put("Authorization", Collections.singletonList("Bearer " + accessToken));
        headers.put("Origin", Collections.singletonList(destinationUrl));
    }
}
