/*
 * OSGi bundle activator that creates one ZWaveDeviceClassFIMCustomSpiProvider on start, publishes
 * it as a ZWaveDeviceClassSpiProvider service, and withdraws it on stop. It also serves property
 * lookups through the BundleContext stored in start, so those lookups depend on start having run
 * first.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

@LogSource
public class Activator implements BundleActivator, SystemPropertiesAccess {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Activator.class);

	private BundleContext bundleContext;
	private ServiceRegistration<ZWaveDeviceClassSpiProvider> fimCustomSpisProviderServiceReg;

	private ZWaveDeviceClassSpiProvider fimCustomSpisProvider;

	// --------------------------------------------------------
	// ACTIVATOR METHODS
	// --------------------------------------------------------

	@Override
	public void start(BundleContext context) throws Exception {
		// set the bundle context
		this.bundleContext = context;

		// create the provider instance
		this.fimCustomSpisProvider = new ZWaveDeviceClassFIMCustomSpiProvider();
		// The service is registered with no properties (null). The returned registration is kept
		// because stop needs it to withdraw the service.
		this.fimCustomSpisProviderServiceReg = context.registerService(ZWaveDeviceClassSpiProvider.class, fimCustomSpisProvider, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		logger.info("Stopping ZWave DA Adapter FIM Bundle...");

		// unregister all of the custom SPis provider service
		if(this.fimCustomSpisProviderServiceReg != null) {
			this.fimCustomSpisProviderServiceReg.unregister();
			this.fimCustomSpisProviderServiceReg = null;
			this.fimCustomSpisProvider = null;
		}
	}

	/**
	 * Each lookup passes the context saved in start to PropertyUtils. Before start, or from a
	 * context-less caller, the context field is still null.
	 */
	@Override
	public String getPropertyAsString(String key, String defaultVal) {
		return PropertyUtils.getProperty(this.bundleContext, key, defaultVal);
	}

	@Override
	public boolean getPropertyAsBoolean(String key) {
		return PropertyUtils.getBoolean(this.bundleContext, key);
	}

	@Override
	public int getPropertyAsInt(String key, int defaultVal) {
		return PropertyUtils.getInteger(this.bundleContext, key, defaultVal);
	}
}
