package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One mapping UID paired with its string configuration; the UID is required and the configuration
 * may be empty.
 */
public class MappingConfigData {

	/** The mapping UID */
	private String mappingUID;
	
	/** The mapping configuration. */
	private Map<String, String> mappingConfiguration;
	
	/**
	 * Constructor.
	 * 
	 * @param mappingUID
	 *            the UID of the mapping.
	 * @param mappingConfiguration
	 *            the mapping configuration.
	 */
	public MappingConfigData(String mappingUID, Map<String, String> mappingConfiguration) {
		// Rejects a null UID but not an empty one.
		if (mappingUID == null)
			throw new IllegalArgumentException("Mapping UID is 'null'");
		this.mappingUID = mappingUID;
		
		// A null or empty map becomes the shared immutable EMPTY_MAP; otherwise it is copied and
		// wrapped, so the result is never null and never modifiable.
		if (mappingConfiguration != null && !mappingConfiguration.isEmpty())
			this.mappingConfiguration = Collections.unmodifiableMap(new HashMap<String, String>(mappingConfiguration));
		else
			this.mappingConfiguration = Collections.EMPTY_MAP;
	}
	
	/**
	 * This method returns the uid of the mapping to be applied to the mapping source. The uid is such that 
	 * uniquely differentiates different mappings.
	 * 
	 * @return the uid of the mapping
	 */
	public String getMappingUID() {
		return this.mappingUID;
	}
	
	/**
	 * This method returns the mapping configuration for this mapping source which is represented by an unmodifiable {@link Map}.
	 * 
	 * @return the mapping configuration
	 */
	public Map<String, String> getMappingConfiguration() {
		return this.mappingConfiguration;
	}
}
