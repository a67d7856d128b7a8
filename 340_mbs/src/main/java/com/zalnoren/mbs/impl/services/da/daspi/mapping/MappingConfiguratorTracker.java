/*
 * Filters configurator registrations and removals coming from the context before they reach
 * DASpiMappingManager. Each call first checks the closed flag under trackerLock and does nothing
 * once close has run; the manager is then called outside the lock. An accepted configurator must
 * carry a String "adapter" property, which becomes the key passed to the manager.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;

import java.util.Dictionary;

public class MappingConfiguratorTracker
{
	// flag whether the tracker is closed or not
	private boolean				isClosed;
	
	// trackerLock
	private Object				trackerLock		= new Object();
	
	// SPI mapping manager
	private DASpiMappingManager	spiMappingManager;
	
	public MappingConfiguratorTracker(DASpiMappingManager spiMappingManager)
	{
		this.spiMappingManager = spiMappingManager;
	}
	
	public void close()
	{
		synchronized (trackerLock)
		{
			isClosed = true;
		}
	}
	
	public MappingConfigurator addingService(MappingConfigurator mappingConfigurator, Dictionary<String, ?> props)
	{
		synchronized (trackerLock)
		{
			if(isClosed)
			{
				return null;
			}
		}
		
		
		// A missing or non-String adapter property is logged as a warning and the configurator is
		// rejected by returning null, without telling the manager.
		Object adapterName = props.get("adapter");
		if(adapterName == null)
		{
			DASpiLog.warningMapping("MappingConfigurator service '" + mappingConfigurator + "' does not have required service registration property '" + "adapter" + '\'');
			return null;
		}
		if(!(adapterName instanceof String))
		{
			DASpiLog.warningMapping("MappingConfigurator service '" + mappingConfigurator + "' has invalid adapter registration property '" + adapterName + "'. It has to be String.");
			return null;
		}
		
		if(DASpiLog.getDebugMapping())
		{
			DASpiLog.debugMapping("Tracked MappingConfigurator service '" + mappingConfigurator + "' for protocol adapter '" + adapterName + '\'');
		}
		
		//we have a mapping configurator with adapter name - we can return it as an accepted service
		spiMappingManager.mappingConfiguratorAdded((String)adapterName, mappingConfigurator);
		
		return mappingConfigurator;
	}

	public void removedService(MappingConfigurator mappingConfigurator, Object adapterName)
	{
		synchronized (trackerLock)
		{
			if(this.isClosed)
			{
				return;
			}
		}
		
		// Only a String adapter name reaches mappingConfiguratorRemoved, and the removal is keyed
		// by that name alone; any other value only gets a debug message.
		if(adapterName instanceof String)
		{
			spiMappingManager.mappingConfiguratorRemoved((String)adapterName);
			
			if(DASpiLog.getDebugMapping())
			{
				DASpiLog.debugMapping("MappingConfigurator service '" + mappingConfigurator + "' for protocol adapter '" + adapterName + "' has been removed.");
			}
		}
		else
		{
			if(DASpiLog.getDebugMapping())
			{
				DASpiLog.debugMapping("MappingConfigurator service '" + mappingConfigurator + "' for protocol adapter '" + adapterName + "' has been removed.");
			}
		}
	}
}
