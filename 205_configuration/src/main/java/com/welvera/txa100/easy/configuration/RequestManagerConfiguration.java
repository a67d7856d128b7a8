/*
 * Persists the request processing mode as a mappable entity stored under the PlatformConfiguration
 * configurable, in the RequestManager node. toMap writes the mode as its integer value under
 * ProcessMode, and fromMap reads it back. When the map is null, the key is missing or the value is
 * not an Integer, the mode already held is kept.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

public class RequestManagerConfiguration implements MappableEntity {

    public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
    public static final String CONFIGURATION_NODE = "RequestManager";
    public static final String PROPERTY_NAME_MODE = "ProcessMode";
    public static final RequestProcessingMode DEFAULT_PROCESS_MODE = RequestProcessingMode.DIRECT;

    /**
     * Starts at DIRECT, so an instance that was never loaded, or was loaded from a map without a
     * usable mode, still has a mode.
     */
    private RequestProcessingMode processingMode = DEFAULT_PROCESS_MODE;

    public RequestManagerConfiguration() {
    }

    public RequestManagerConfiguration(RequestProcessingMode processingMode) {
        this.processingMode = processingMode;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(PROPERTY_NAME_MODE, processingMode.getIntValue());
        return map;
    }

    @Override
    public void fromMap(Map<String, Object> map) throws PersistenceException {
        if (map != null && map.containsKey(PROPERTY_NAME_MODE)) {
            Object mode = map.get(PROPERTY_NAME_MODE);
            // Only an Integer value is converted, so a Long or a String stored under ProcessMode
            // is ignored and the previous mode stays.
            if (mode instanceof Integer) {
                processingMode = RequestProcessingMode.getEnum((Integer) mode);
            }
        }
    }

    @Override
    public String getConfigurable() {
        return CONFIGURABLE_TYPE;
    }

    @Override
    public String getNodeName() {
        return CONFIGURATION_NODE;
    }

    public RequestProcessingMode getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(RequestProcessingMode processingMode) {
        this.processingMode = processingMode;
    }
}
