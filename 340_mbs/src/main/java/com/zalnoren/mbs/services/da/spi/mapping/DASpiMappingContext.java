package com.zalnoren.mbs.services.da.spi.mapping;

import com.zalnoren.mbs.services.da.spi.mapping.config.MappingConfigurator;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.Dictionary;

/**
 * Callback interface that lets a party register and unregister mapping providers and
 * configurators, and update the properties of a registered provider.
 */
public interface DASpiMappingContext {

	/**
	 * Gives access to the helper used for working with functional items.
	 */
	public FunctionalItemHelper getFunctionalItemHelper();
	
	/**
	 * Register new mapping provider with specific registration properties.
	 * 
	 * @param provider
	 *            The mapping provider to register. It must not be null.
	 * @param properties
	 *            The registration properties for the mapping provider. It must
	 *            not be null.
	 */
	public void registerMappingProvider(MappingProvider provider,
			Dictionary<String, ?> properties);

	/**
	 * Unregister mapping provider.
	 * 
	 * @param provider
	 *            The mapping provider to unregister. It must not be null.
	 */
	public void unregisterMappingProvider(MappingProvider provider);
	
	/**
	 * Updates the mapping provider registration properties.
	 * 
	 * @param provider
	 *            The mapping provider instance to update properties.
	 * @param properties
	 *            The properties to set for {@code provider}. Pass null to clear
	 *            the registration properties of {@code provider}.
	 * @throws IllegalArgumentException
	 *             If provider is null.
	 */
	public void setMappingProviderProperties(
			MappingProvider provider, Dictionary<String, ?> properties);

	/**
	 * Register new mapping configurator with specific service properties.
	 * 
	 * @param configurator
	 *            The mapping configurator to register.
	 * @param properties
	 *            The properties for the mapping configurator. Pass null to use
	 *            default properties.
	 * @throws IllegalArgumentException
	 *             If configurator is null or properties are invalid.
	 */
	public void registerMappingConfigurator(MappingConfigurator configurator,
			Dictionary<String, ?> properties);

	/**
	 * Unregister a configurator from the DAS mapping context.
	 * 
	 * @param configurator
	 *            The mapping configurator to unregister. It must not be null.
	 * @param pid
	 *            The pid of the target mapping configurator. The target
	 *            configurator may be null.
	 */
	public void unregisterMappingConfigurator(
			MappingConfigurator configurator, String pid);
}
