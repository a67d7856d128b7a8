package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.internal.config.ApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.devices.ApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.loader.ApiLoaderManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.ApiMappingManager;

import org.osgi.framework.BundleContext;

/**
 * The ApiManager interface defines the internal API of an implementing
 * bundle of Device Access API. It provides methods
 * for initialization and destruction of the bundle. Each implementing bundle
 * of the Device Access API must implement this interface.
 */
public interface ApiManager {
	
	/**
	 * Initializes an implementing bundle (extender) of the Device Access API.
	 */
	public void init();
	
	/**
	 * Opens an implementing bundle (extender) of the Device Access API.
	 * @param bundleContext
	 *          the bundle context this extension bundle of the Device Access is being started with
	 * @param measureArray
	 *          array with time measurements for activation
	 */
	public void open(BundleContext bundleContext, long[] measureArray);
	
	/**
	 * Registers an implementing bundle (extender) of the Device Access API.
	 * @param bundleContext
	 *          the bundle context this extension bundle of the Device Access is being started with
	 * @param measureArray
	 *          array with time measurements for activation
	 */
	public void registerServices(BundleContext bundleContext, long[] measureArray);
	
	/**
	 * Unregisters an implementing bundle (extender) of the Device Access API.
	 */
	public void unregisterServices();
	
	/**
	 * Closes an implementing bundle (extender) of the Device Access API.
	 */
	public void close();
	
	
	/**
	 * Accessors for the sub-managers that make up an extender of the Device Access API.
	 */
	public Log getLog();
	
	public Storage getStorage();
	public ApiDeviceManager getApiDeviceManager();
	public ApiLoaderManager getApiLoaderManager();
	public ApiEventsManager getApiEventsManager();
	public ApiConfigurationManager getApiConfigurationManager();
	public ApiMappingManager getApiMappingManager();
}
