/*
 * Holds one mapping's UID with a read-only map of string settings; the constructor rejects a null
 * UID and copies the map, so later changes to the caller's map do not show through either getter.
 */
package com.zalnoren.mbs.services.da.spi.mapping.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MappingConfigData {

	private String mappingUID;
    private Map<String, String> mappingConfiguration;

    public MappingConfigData(String mappingUID, Map<String, String> mappingConfiguration) {
        if (mappingUID == null) {
            throw new IllegalArgumentException("Mapping UID is 'null'");
        }
        this.mappingUID = mappingUID;

        // Null or empty input becomes the shared immutable empty map, so getMappingConfiguration
        // never returns null.
        if(mappingConfiguration == null || mappingConfiguration.isEmpty()) {
            this.mappingConfiguration = Collections.EMPTY_MAP;
        } else {
            this.mappingConfiguration = Collections.unmodifiableMap(new HashMap<String, String>(mappingConfiguration));
        }
    }

    public String getMappingUID() {
        return this.mappingUID;
    }

    public Map<String, String> getMappingConfiguration() {
        return this.mappingConfiguration;
    }
}
