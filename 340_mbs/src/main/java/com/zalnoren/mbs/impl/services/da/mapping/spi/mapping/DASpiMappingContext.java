package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.Dictionary;

/**
 * This interface represents a context which allows grouping of similar mapping related operations, especially in registering, 
 * modifying and unregistering {@link MappingProvider}s and {@link MappingConfigurator}s.
 */
public interface DASpiMappingContext {

	/**
	 * This method returns the {@link FunctionalItemHelper} in the context.
	 * 
	 * @return the {@link FunctionalItemHelper}
	 */
	FunctionalItemHelper getFunctionalItemHelper();
	
	/**
	 * This method registers a {@link MappingProvider} into the related context.
	 * 
	 * @param mappingProvider the {@link MappingProvider} to register
	 * @param properties the registration properties of the {@link MappingProvider}
	 */
	void registerMappingProvider(MappingProvider mappingProvider, Dictionary<String, ?> properties);
	
	/**
	 * This method unregisters a {@link MappingProvider} from the related context.
	 * 
	 * @param mappingProvider the {@link MappingProvider} to unregister
	 */
	void unregisterMappingProvider(MappingProvider mappingProvider);
	
	/**
	 * This method sets the properties of already registered {@link MappingProvider} from the related context.
	 * 
	 * @param mappingProvider the {@link MappingProvider} whose properties are set
	 * @param properties the registration properties of the {@link MappingProvider}
	 */
	public void setMappingProviderProperties(MappingProvider mappingProvider, Dictionary<String, ?> properties);
	
	/**
	 * This method registers a {@link MappingConfigurator} into the related context.
	 * 
	 * @param mappingConfigurator the {@link MappingConfigurator} to register
	 * @param properties the registration properties of the {@link MappingConfigurator}
	 */
	void registerMappingConfigurator(MappingConfigurator mappingConfigurator, Dictionary<String, ?> properties);
	
	/**
	 * This method unregisters a {@link MappingConfigurator} from the related context.
	 * 
	 * @param mappingConfigurator the {@link MappingConfigurator} to unregister
	 * @param adapterName the {@link MappingConfigurator#REGISTRATION_PROPERTY_ADAPTER adapter name} of the unregistered {@link MappingConfigurator}
	 */
	void unregisterMappingConfigurator(MappingConfigurator mappingConfigurator, String adapterName);
}
