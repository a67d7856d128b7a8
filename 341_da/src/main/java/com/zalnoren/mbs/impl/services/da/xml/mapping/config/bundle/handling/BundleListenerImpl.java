package com.zalnoren.mbs.impl.services.da.xml.mapping.config.bundle.handling;

import com.zalnoren.mbs.impl.services.da.xml.mapping.config.Log;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * This class is <code>BundleListener</code> implementation.
 */
public class BundleListenerImpl implements BundleListener {
	/** The bundle context.*/
	private final BundleContext bc;
	/** The configuration manager.*/
	private final MappingConfigBundleManager configManager;
	
	/**
	 * Create new instance.
	 * @param bc The bundle context
	 * @param configManager The configuration manager
	 */
	public BundleListenerImpl(final BundleContext bc, MappingConfigBundleManager configManager) {
		this.bc = bc;
		this.configManager = configManager;
	}
	
	/**
	 * Passes installed or updated bundles to the configuration
	 * manager and removes uninstalled bundles from it.
	 * 
	 * @param event The event to handle
	 */
	public void bundleChanged(final BundleEvent event) {
	    Bundle bundle = event.getBundle();
	    
	    // Only install, update and uninstall events reach the configuration manager; resolve,
	    // start, stop and the other event types fall through to the default case and are ignored.
	    switch (event.getType()) {
	    case BundleEvent.INSTALLED:
	    	// Each handler call is wrapped so that a failure in one bundle is logged and does not
	    	// propagate back into the framework's event delivery.
	    	try
			{
				configManager.handleBundleAdded(bundle);
			}
			catch(Throwable e)
			{
				Log.errorMappingConfig("Error occurred while handling installed bundle '" + bundle.getSymbolicName() + '\'', e);
			}
	        break;
	    case BundleEvent.UPDATED:
	    	try
			{
				configManager.handleBundleUpdated(bundle);
			}
			catch(Throwable e)
			{
				Log.errorMappingConfig("Error occurred while handling updated bundle '" + bundle.getSymbolicName() + '\'', e);
			}
	        break;
	    case BundleEvent.UNINSTALLED:
	    	try
			{
				configManager.handleBundleUninstalled(bundle);
			}
			catch(Throwable e)
			{
				Log.errorMappingConfig("Error occurred while handling uninstall bundle '" + bundle.getSymbolicName() + '\'', e);
			}
	        break;
	    default:
	        break;
	    }
    }
    
    /**
     * Registers this listener and passes the currently installed bundles
     * to the configuration manager.
     */
    public void startListening() {
        try
		{
			// The listener is registered before the snapshot of bundles is taken, so a bundle
			// installed in between is still seen, possibly both as an event and in the snapshot.
			bc.addBundleListener(this);
		}
		catch(IllegalStateException e)
		{
			// nothing
		}
        
        // Bundles already uninstalled by the time of the snapshot are dropped so that only live
        // bundles are handed to start.
        Bundle[] bundles = bc.getBundles();
        List<Bundle> installedBundles = new ArrayList<Bundle>(16);
        for (int i = 0; i < bundles.length; i++)
        {
        	Bundle bundle = bundles[i];
        	if (bundle.getState() != Bundle.UNINSTALLED) 
        	{
        		installedBundles.add(bundle);
        	}
        }  	
        
        // Add already installed bundles.
        configManager.start(installedBundles);
    }
    
    /**
     * Unregisters this listener and stops the configuration manager.
     */
    public void stopListening() {
    	// If removing the listener throws because the context is no longer valid,
    	// configManager.stop is skipped as well.
    	try {
			bc.removeBundleListener(this);
			configManager.stop();
		} catch (IllegalStateException ise) {
			// nothing
		}
    }

}
