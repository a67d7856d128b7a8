/*
 * Loads two optional plugin fragments, a mapping provider and a mapping configurator, by class
 * name and starts each through FragmentPlugin, handing them this object as their
 * DASpiMappingContext. init must run first: it stores the trackers that the register, unregister
 * and property methods later forward to. close stops whichever plugins were created. A fragment
 * whose class cannot be loaded, or whose plugin cannot be built, leaves its field null and is
 * skipped by close.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.DASpiMappingContext;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

public class DASpiMappingContextImpl implements DASpiMappingContext
{
	// core
	private DACore						da;
	
	// Mapping Provider
	private FragmentPlugin				mappingProvider;
	
	// Mapping Config
	private FragmentPlugin				mappingConfig;
	
	// trackers
	private MappingProviderTracker		mappingProviderTracker;
	private MappingConfiguratorTracker	mappingConfiguratorTracker;
	
	public DASpiMappingContextImpl(DACore da)
	{
		this.da = da;
	}
	
	public void init(BundleContext bc, MappingProviderTracker mappingProviderTracker, MappingConfiguratorTracker mappingConfiguratorTracker)
	{
		initMappingProvider(bc, mappingProviderTracker);
		initMappingConfig(bc, mappingConfiguratorTracker);
	}
	
	private void initMappingProvider(BundleContext bc, MappingProviderTracker mappingProviderTracker)
	{
		Class<?> pluginClass = null;
		// Loading the class by name is how presence is tested: any Throwable, not only
		// ClassNotFoundException, is taken to mean the fragment is absent and is logged as info
		// only.
		try
		{
			pluginClass = Class.forName("com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Activator");
		}
		catch (Throwable t)
		{
			DASpiLog.infoMapping("Mapping Provider fragment is not attached");
			return;
		}
		
		try
		{
			// FragmentPlugin's constructor throws if the class lacks a public no-argument
			// constructor or the start(DASpiMappingContext, BundleContext) and stop() methods, so
			// a failure here is logged as an error, unlike an absent fragment.
			this.mappingProvider = new FragmentPlugin("Mapping Provider", pluginClass);
		}
		catch (Throwable t)
		{
			DASpiLog.errorMapping(t.getMessage(), t);
			return;
		}
		
		DASpiLog.infoMapping("Mapping Provider fragment is attached");
		
		// When the core is already closed the plugin is kept but never opened; close later only
		// moves it from opened to closed without calling stop.
		if(da.isClosed())
		{
			return;
		}
		
		// The tracker is stored before open because open calls the plugin's start method with this
		// context, and any register call made during start reaches the tracker through this field.
		this.mappingProviderTracker = mappingProviderTracker;
		this.mappingProvider.open(this, bc);
	}
	
	private void initMappingConfig(BundleContext bc, MappingConfiguratorTracker mappingConfiguratorTracker)
	{
		Class<?> pluginClass = null;
		try
		{
			pluginClass = Class.forName("com.zalnoren.mbs.impl.services.da.xml.mapping.config.Activator");
		}
		catch (Throwable t)
		{
			DASpiLog.infoMapping("Mapping Config fragment is not attached");
			return;
		}
		
		try
		{
			this.mappingConfig = new FragmentPlugin("Mapping Config", pluginClass);
		}
		catch (Throwable t)
		{
			DASpiLog.errorMapping(t.getMessage(), t);
			return;
		}
		
		DASpiLog.infoMapping("Mapping Config fragment is attached");
		
		if(da.isClosed())
		{
			return;
		}
		
		// Same ordering as for the provider: the tracker must be in place before start runs.
		this.mappingConfiguratorTracker = mappingConfiguratorTracker;
		this.mappingConfig.open(this, bc);
	}
	
	public void close()
	{
		closePlugin(mappingProvider);

		closePlugin(mappingConfig);
	}
	
	/**
	 * Null means the fragment was not attached or its plugin failed to build.
	 */
	private static void closePlugin(FragmentPlugin plugin)
	{
		if(plugin == null)
		{
			return;
		}
		
		plugin.close();
	}
	
	@Override
	public FunctionalItemHelper getFunctionalItemHelper()
	{
		return da.getFIHelper().getFIHelper();
	}

	@Override
	public void registerMappingProvider(MappingProvider mappingProvider, Dictionary<String, ?> props)
	{
		// mappingProviderTracker is null unless initMappingProvider reached the open step, that is
		// the fragment loaded, its plugin was built and the core was not closed.
		mappingProviderTracker.addingService(mappingProvider, props);
	}

	@Override
	public void unregisterMappingProvider(MappingProvider mappingProvider)
	{
		mappingProviderTracker.removedService(mappingProvider);
	}

	@Override
	public void setMappingProviderProperties(MappingProvider mappingProvider, Dictionary<String, ?> props)
	{
		mappingProviderTracker.modifiedService(mappingProvider, props);
	}
	
	@Override
	public void registerMappingConfigurator(MappingConfigurator mappingConfigurator, Dictionary<String, ?> props)
	{
		mappingConfiguratorTracker.addingService(mappingConfigurator, props);
	}

	@Override
	public void unregisterMappingConfigurator(MappingConfigurator mappingConfigurator, String adapterName)
	{
		mappingConfiguratorTracker.removedService(mappingConfigurator, adapterName);
	}
}
