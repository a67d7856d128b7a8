package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Filter;

/**
 * <p>This class represents a configuration of mappings related to specific mapping source.</p>
 * 
 * @see MappingConfigurator
 */
public class MappingConfig {
	
	/** The {@link Filter filter} of the mapping source where the mapping configuration to be applied. */
	private Filter filter;
	
	/** A {@link Set} of {@link MappingConfigData} objects which represent the mapping configuration to be applied for the mapping source. */ 
	private Set<MappingConfigData> data;
	
	/**
	 * Constructor
	 * 
	 * @param filter
	 *            the {@link #getFilter() filter}
	 * @param data
	 *            the {@link #getData() data}
	 */
	public MappingConfig(Filter filter, Set<MappingConfigData> data) {
		// At least one data entry is required; the filter is optional and may be null.
		if (data == null || data.isEmpty())
			throw new IllegalArgumentException("Mapping config data is 'null' or empty");
		// A defensive copy wrapped as unmodifiable, so neither the caller nor users of getData can
		// change it.
		this.data = Collections.unmodifiableSet(new HashSet<MappingConfigData>(data));
		
		// A null filter is stored as given; getFilter documents null as meaning no filter.
		this.filter = filter;
	}
	
	/**
	 * This method returns the {@link Filter filter} of the mapping source where the mapping 
	 * configuration represented by this {@link MappingConfig} object should be applied.
	 * 
	 * @return the {@link Filter filter} of the mapping source or {@code null} if none
	 */
	public Filter getFilter() {
		// Null when the config has no filter.
		return this.filter;
	}
	
	/**
	 * This method returns a unmodifiable {@link Set} of {@link MappingConfigData}s which describe the particular 
	 * mapping source configuration.
	 * 
	 * @return the mapping configuration data
	 */
	public Set<MappingConfigData> getData() {
		return this.data;
	}
}
