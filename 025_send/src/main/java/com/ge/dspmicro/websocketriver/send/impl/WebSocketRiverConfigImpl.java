package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Dictionary;
import java.util.UUID;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration class for the WebSocket River
 */
public class WebSocketRiverConfigImpl implements IWebSocketRiverConfig {

    /**
     * private class variables
     */
    protected static Logger _logger = LoggerFactory.getLogger(WebSocketRiverConfigImpl.class);

    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

    // Accepted prefixes of the destination URL
    private static final String WEBSOCKET_URI_PREFIX = "ws://";
    private static final String SECURE_WEBSOCKET_URI_PREFIX = "wss://";

    /**
     * Used when the timeout property is absent, empty or not an integer; 10000 ms is ten seconds.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private UUID riverId;
    private String riverName;
    private String destinationUrl;
    private String zoneHeaderName;
    private String zoneHeaderValue;
    private int timeout; // Read operation timeout in milliseconds

    /**
     * Constructor for the WebSocketRiverConfig.
     * @param props Dictionary representation of a set of values from the configuration UI.
     * @throws ConfigurationException
     */
    public WebSocketRiverConfigImpl(Dictionary<String, Object> props) throws ConfigurationException {
        // Checked first, so an empty id fails construction before the name is read; a non-empty
        // string that is not a valid UUID fails in UUID.fromString with IllegalArgumentException
        // rather than ConfigurationException.
        setRiverId((String)props.get(PROPKEY_RIVER_ID));
        // Every property is cast to String, so a value of another type fails with
        // ClassCastException.
        setRiverName((String)props.get(PROPKEY_RIVER_NAME));
        setDestinationUrl((String)props.get(PROPKEY_DESTINATION_URL));
        setZoneHeaderName((String)props.get(PROPKEY_ZONE_HEADER_NAME));
        setZoneHeaderValue((String)props.get(PROPKEY_ZONE_HEADER_VALUE));
        setTimeout((String)props.get(PROPKEY_TIMEOUT));
        
        // for debug purposes only
        if (_logger.isDebugEnabled()){
            _logger.debug(this.toString());
        }
    }

    private void setDestinationUrl(String url) throws ConfigurationException {
        // A missing URL only warns and leaves destinationUrl null, so callers of getDestinationUrl
        // must handle null.
        if (url == null || url.length() == 0) { // if empty, then log a warning
            String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", PROPKEY_DESTINATION_URL);
            _logger.warn(message);
        } else if (url.startsWith(WEBSOCKET_URI_PREFIX) || url.startsWith(SECURE_WEBSOCKET_URI_PREFIX)) {
            this.destinationUrl = url.trim();
        } else {
            throw new ConfigurationException(PROPKEY_DESTINATION_URL,
                    _resources.getString("WebSocketRiverConfigImpl.config.url.invalid"));
        }
    }

    private void setRiverName(String name) throws ConfigurationException {
        // throw an exception if river name is not given
        if (name == null || name.length() == 0) { // river name cannot be empty
            String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", PROPKEY_RIVER_NAME);
            throw new ConfigurationException(PROPKEY_RIVER_NAME, message);
        }

        // A whitespace-only name passes the length check and is stored trimmed, as an empty
        // string.
        this.riverName = name.trim();
    }
    
    private void setRiverId(String riverIdStr) throws ConfigurationException {
        if (riverIdStr == null || riverIdStr.length() == 0) { // riverId cannot be empty
            String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", PROPKEY_RIVER_ID);
            throw new ConfigurationException(PROPKEY_RIVER_ID, message);
        }
        riverId = UUID.fromString(riverIdStr);
    }

    /**
     * Zone header name and value are stored as given, null included, with no validation or
     * trimming.
     */
    public void setZoneHeaderName(String headerName){
        this.zoneHeaderName = headerName;
    }

    public void setZoneHeaderValue(String value){
        this.zoneHeaderValue = value;
    }

    @Override
    public String getZoneHeaderValue() {
        return zoneHeaderValue;
    }

    @Override
    public UUID getRiverId() {
        return riverId;
    }

    @Override
    public String getName() {
        return riverName;
    }

    /**
     * Gets the destination URL for the WebSocket.
     * @return String of the destination URL
     */
    @Override
    public String getDestinationUrl() {
        return destinationUrl;
    }

    @Override
    public String getZoneHeaderName(){
        return this.zoneHeaderName;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        if (timeout == null || timeout.isEmpty()) {
            _logger.warn(_resources.getString("WebSocketRiverConfigImpl.config.emptyTimeout", DEFAULT_TIMEOUT));
            this.timeout = DEFAULT_TIMEOUT;
        } else {
            try {
                // Accepts any int, including zero or negative values; surrounding spaces make
                // parsing fail, so " 5000" falls back to 10000.
                this.timeout = Integer.valueOf(timeout);
            }
            catch (NumberFormatException nfe) {
                _logger.warn(_resources.getString("WebSocketRiverConfigImpl.config.invalidTimeout", timeout, DEFAULT_TIMEOUT));
                this.timeout = DEFAULT_TIMEOUT;
            }
        }
    }
}
