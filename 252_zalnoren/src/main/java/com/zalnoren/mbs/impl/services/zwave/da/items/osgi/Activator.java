package com.zalnoren.mbs.impl.services.zwave.da.items.osgi;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** 
 * <p>Bundle activator class for the DA Adapter FIM bundle.
 * </p>
 * 
 * <p>The class is responsible for registering the 
 * {@link ZWaveDeviceClassSpiProvider} for the default device class 
 * implementations supported by the FIM.  
 * </p>
 */
@LogSource
public class Activator implements BundleActivator, SystemPropertiesAccess {
	/**
	 * Static logger, shared by all instances of this activator.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Activator.class);
	/** The service registration for the default device class implementations. */
	private ServiceRegistration<ZWaveDeviceClassSpiProvider> fimDefaultSpisProviderServiceReg;
	
	/** The ZWaveDeviceClassSpiProvider for the default device class implementations. */
	private ZWaveDeviceClassSpiProvider fimDefaultSpisProvider;
		
	/** The bundle context */
	public static BundleContext bundleContext;
	
	@Override
	public void start(BundleContext context) throws Exception {
		// Static so that the property accessors below can reach it; they read from whichever
		// context was set by the most recent start.
		bundleContext = context;
			
		// Register the default device class implementations provider
		fimDefaultSpisProvider = new ZWaveDeviceClassFIMDefaultSpiProvider();
		// Null properties register the service with framework defaults only; consumers find it by
		// interface.
		fimDefaultSpisProviderServiceReg = context.registerService(ZWaveDeviceClassSpiProvider.class, fimDefaultSpisProvider, null);
	}

	/**
	 * The static bundleContext is left set after stop, so property reads still use the stopped
	 * context.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		logger.info("Stopping ZWave DA Adapter FIM Bundle...");
		
		// Unregister default device class implementations provider
		if (fimDefaultSpisProviderServiceReg != null) {
			fimDefaultSpisProviderServiceReg.unregister();
			// Clearing both fields lets a later start register a fresh provider without holding
			// the old one.
			fimDefaultSpisProviderServiceReg=null;
			fimDefaultSpisProvider=null;
		}
	}


	// SystemPropertiesAccess methods
	
	@Override
	public boolean getPropertyAsBoolean(String property) {
		// These accessors depend on start having run; before that bundleContext is null.
		return PropertyUtils.getBoolean(bundleContext, property);
	}

	@Override
	public int getPropertyAsInt(String property, int defualtValue) {
		return PropertyUtils.getInteger(bundleContext, property, defualtValue);
	}

	@Override
	public String getPropertyAsString(String property, String defaultValue) {
		return PropertyUtils.getProperty(bundleContext, property, defaultValue);
	}	
}
