/*
 * Creates a mapping target for a given mapping source and looks up mapping info by UID.
 */
package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping;

import com.zalnoren.mbs.impl.services.da.mapping.MappingInfo;

public interface MappingProvider {

	/**
	 * Holds the same string as MappingAdmin's mappings property name.
	 */
	static final String MAPPINGS_REGISTRATION_PROPERTY = "mappings";
	
	MappingTarget create(MappingSource mappingSource);
	
	MappingInfo getMapping(String mappingUID);
}
