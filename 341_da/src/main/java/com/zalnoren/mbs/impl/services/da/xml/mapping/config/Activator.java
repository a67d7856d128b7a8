/*
 * Starts and stops the mapping-configuration XML handling. start opens the log, builds the
 * registry, configuration manager and bundle manager as a chain, each wrapping the previous one,
 * and begins listening for bundles; stop stops listening and closes the log. A lock with
 * isStarting and isStopped flags lets stop wait for a running start to finish, and makes a second
 * stop, or a start after stop, do nothing.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.config;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.DASpiMappingContext;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.bundle.handling.BundleListenerImpl;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.bundle.handling.MappingConfigBundleManager;

import org.osgi.framework.BundleContext;

public class Activator {

	private BundleContext bContext;
	private DASpiMappingContext daContext;
	private final Object lock = new Object();
	private boolean isStopped;
	private boolean isStarting;
	private BundleListenerImpl bundleListener;
	
	public Activator() {
		super();
	}

	public void start(DASpiMappingContext dac, BundleContext context) throws Exception {
		daContext = dac;
		bContext = context;
		initMappingConfigActivator(context);
	}

	private void initMappingConfigActivator(BundleContext context) {
		synchronized (lock) {
			if (isStopped) {
				return;
			} else {
				isStarting = true;
			}
		}
		try {
			Log.open(context);
			MappingConfiguratorRegistry mappingConfigRegistry = new MappingConfiguratorRegistry(daContext);
			MappingConfigurationManager mappingConfigManager = new MappingConfigurationManager(mappingConfigRegistry);
			MappingConfigBundleManager mappingConfigBundleManager = new MappingConfigBundleManager(mappingConfigManager);
			bundleListener = new BundleListenerImpl(bContext, mappingConfigBundleManager);
			bundleListener.startListening(); 
		} finally {
			synchronized (lock) {
				isStarting = false;
				lock.notify();
			}
		}
	}

	public void stop() throws Exception {
		synchronized (lock) {
			if (isStopped) {
				return;
			}
			// Waits while initialization is in progress, so stopListening and closeLog never run
			// against a half-built listener; the notify in the start method's finally block wakes
			// this loop.
			while (isStarting) {
				lock.wait();
			}
			isStopped = true;
		}
		if (bundleListener != null) {
			bundleListener.stopListening();
			bundleListener = null;
		}
		
		Log.closeLog();
	}

}
