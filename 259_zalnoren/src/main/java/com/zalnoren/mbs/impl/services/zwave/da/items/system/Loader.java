/*
 * Lifecycle hook for the system device classes. start keeps the BundleContext, publishes the given
 * Threads through a static field and builds the one provider that getProvider returns. stop clears
 * the context and the static Threads but leaves the provider in place, so getProvider still
 * returns it afterwards and returns null only before start.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProviderLoader;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.framework.BundleContext;

@LogSource
@SuppressWarnings("unused")
public class Loader implements ZWaveSystemDeviceClassSpiProviderLoader {
	@SuppressWarnings("unused")
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Loader.class);
	
	/**
	 * Static so other classes can reach it without a Loader instance; it holds a default Threads
	 * before start, start replaces it and stop sets it to null.
	 */
	public  static Threads threads = new Threads();
	private SystemZWaveDeviceClassSpiProvider sdcp;
	private BundleContext bc;

	@Override
	public void start(BundleContext context, Threads threads) {
		bc = context;
		Loader.threads = threads;
		sdcp = new SystemZWaveDeviceClassSpiProvider();
	}

	@Override
	public void stop() {
		bc = null;
		threads = null;
	}

	@Override
	public ZWaveSystemDeviceClassSpiProvider getProvider() {
		return sdcp;
	}
}
