/*
 * Starts and stops the XML mapping provider for a given mapping context and bundle context. start
 * opens the log and stores the context's FunctionalItemHelper in a static field. It then builds
 * the registry, the provider and the bundle manager, and begins listening for bundles. stop waits
 * for any start still in progress, stops listening and closes the log. The lock object coordinates
 * start and stop and is also handed to the provider, while other classes reach the helper through
 * getFIHelperOrThrowException.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.DASpiMappingContext;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.bundle.handling.BundleListenerImpl;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.bundle.handling.MappingBundleManager;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import org.osgi.framework.BundleContext;

/**
 * Bundle for mapping and property files with XML format.
 * 
 *
 */
public class Activator 
{
	/**
	 * Static so helper code can reach it without an Activator instance; it is null before start
	 * runs and after stop clears it.
	 */
	private static FunctionalItemHelper fiHelper;
	private DASpiMappingContext daContext;
	/**
	 * Guards isStopped and isStarting, and is passed to XMLMappingProvider so the provider
	 * synchronizes on the same monitor.
	 */
	private final Object lock = new Object();
	private boolean isStopped;
	private boolean isStarting;
	private BundleContext bContext;
    private BundleListenerImpl bundleListener;		
	
	/**
	 * Start mapping bundle
	 * @throws Exception
	 */
	public void start(DASpiMappingContext dac, BundleContext bc) throws Exception
	{
		daContext = dac;
		bContext = bc;
		initMappingProviderActivator(bc);
	}

	private void initMappingProviderActivator(BundleContext bc)
	{
		synchronized (lock)
		{
			// Once stop has set the flag, a later start returns at once, so a stopped activator is
			// not wired up again.
			if(isStopped)
				return;
			// Set under the lock so a concurrent stop waits until wiring finishes instead of
			// tearing down half-built state.
			isStarting = true;
		}	
		try
		{	
			Log.open(bc);
			fiHelper = daContext.getFunctionalItemHelper();

			// The security wrapper is created only when BaseSecurity reports security; otherwise
			// the provider receives null.
			SecurityImpl security = BaseSecurity.hasSecurity() ? new SecurityImpl() : null;
			MappingRegistry mappingRegistry = new MappingRegistry(daContext);
			XMLMappingProvider xmlMappingProvider = new XMLMappingProvider(mappingRegistry, bContext, security, lock);
		    MappingBundleManager mappingBundleManager = new MappingBundleManager(xmlMappingProvider);
		    this.bundleListener = new BundleListenerImpl(bContext, mappingBundleManager);
		    this.bundleListener.startListening();
		}
		finally
		{	
			// Runs even when wiring throws, so a waiting stop is always woken and never blocks on
			// a flag that stays true.
			synchronized (lock)
			{
				isStarting = false;
				lock.notify();
			}	
		}
	}	
		
	/**
	 * Stop mapping bundle
	 * @throws Exception
	 */
	public void stop() throws Exception
	{
		synchronized (lock)
		{
			if(isStopped)
				return;
			// The flag is re-checked after every wake because wait can return without the flag
			// having changed.
			while(isStarting)
				lock.wait();
			isStopped = true;
		}

		if(fiHelper != null)
		{	
			// Clearing it makes later getFIHelperOrThrowException calls throw.
			fiHelper = null;
		}
		
		if (this.bundleListener != null)
		{
		    this.bundleListener.stopListening();
		    this.bundleListener = null;
		}		

		Log.closeLog();
	}
	
	public static FunctionalItemHelper getFIHelperOrThrowException()
	{
		// The field is read once, so the null check and the returned value use the same reference
		// even if stop clears the field in between.
		FunctionalItemHelper functionalItemHelper = fiHelper;
		if(functionalItemHelper == null)
		{
			String message = "FunctionalItemHelper service is not available";
			if(Log.hasDebugMappingProvider())
				Log.debugMappingProvider(message);
			throw new RuntimeException(message);
		}	
		return functionalItemHelper;
	}
	
}
