/*
 * Forwards provider registrations, property changes and removals to DASpiMappingManager until
 * close sets the closed flag, after which every call returns without effect. The supported mapping
 * UIDs come from the "mappings" property as a String array.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;

import java.util.Dictionary;

public class MappingProviderTracker
{
	// flag whether the tracker is closed or not
	private boolean								isClosed;
	
	// trackerLock
	private Object								trackerLock		= new Object();
	
	// SPI mapping manager
	private DASpiMappingManager					spiMappingManager;
	
	public MappingProviderTracker(DASpiMappingManager spiMappingManager)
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
	
	public MappingProvider addingService(MappingProvider mappingProvider, Dictionary<String, ?> props)
	{
		synchronized (trackerLock)
		{
			if(isClosed)
			{
				return null;
			}
		}
		
		// The cast throws ClassCastException if "mappings" holds anything but a String[]; when the
		// key is absent the manager receives null.
		String[] supportedMappingUIDs = (String[]) props.get("mappings");
		this.spiMappingManager.mappingProviderAdded(mappingProvider, supportedMappingUIDs);
		
		return mappingProvider;
	}

	public void modifiedService(MappingProvider mappingProvider, Dictionary<String, ?> props)
	{
		synchronized (trackerLock)
		{
			if(isClosed)
			{
				return;
			}
		}
		
		String[] updatedMappingUIDs = (String[]) props.get("mappings");
		this.spiMappingManager.mappingsProviderChanged(mappingProvider, updatedMappingUIDs);
	}

	public void removedService(MappingProvider mappingProvider)
	{
		synchronized (trackerLock)
		{
			if(this.isClosed)
			{
				return;
			}
		}
		
		this.spiMappingManager.mappingProviderRemoved(mappingProvider);
	}

	/**
	 * Returns -2 when closed, 0 when both arguments are the same instance, and -1 otherwise,
	 * including for distinct providers that are equal.
	 */
	public int compareProviderServiceReferences(MappingProvider updatedMappingProvider, MappingProvider mappingProvider)
	{
		int retCode = 0;
		synchronized (trackerLock)
		{
			if(this.isClosed)
			{
				return -2;
			}
			
			if(updatedMappingProvider == mappingProvider){
				return 0;
			}
			
			retCode = -1;
		}
		return retCode;
	}
}
