/*
 * Exposes the version 2 Wake Up command class as a WakeUp device item by turning a wake up
 * interval report into interval capabilities. init runs the parent setup and then tries to build
 * the capabilities once. getIntervalCapabilities builds them lazily if that first attempt left
 * them unset. Both paths share the same field and the same report-reading helper.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveWakeUpHandler;
import com.zalnoren.mbs.services.zwave.da.items.WakeUp;
import com.zalnoren.mbs.services.zwave.da.items.data.WakeUpIntervalCapabilities;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * Z-Wave Wake Up command class, version 2
 * 
 */
@LogSource
@ZWaveWakeUpHandler
@ZWaveImplementedCommandClassVersion(2)
@ZWaveCommandClassId(132)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
public class ZWaveWakeUpV2Impl extends ZWavePowerSaveImpl implements WakeUp, ZWaveSystemDeviceClassSpi {

	/**
	 * Logger for this class
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveWakeUpV2Impl.class);

	/**
	 * Wake up intervals capabilities
	 */
	private WakeUpIntervalCapabilities wakeUpIntervalCapabilities = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(ZWaveSystemNetworkAccess networkAccess, BundleContext bc)
			throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		// Parent setup runs before the capabilities are read.
		super.init(networkAccess, bc);
		try {
			initializeWakeUpCapabilities();
		} catch (IOException ioe) {
			// The IOException is only logged, and only when logging is enabled; init still
			// completes, the field stays null, and a later getIntervalCapabilities call tries
			// again.
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveWakeUpV2Impl.java", 54, 3, ioe,
						"Could not initialize wake up interval capabilities!", new Object[0]);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WakeUpIntervalCapabilities getIntervalCapabilities() throws IOException {
		// Each call retries while the field is null, so a null report makes this return null again
		// without caching anything.
		if (wakeUpIntervalCapabilities == null) {
			initializeWakeUpCapabilities();
		}
		return wakeUpIntervalCapabilities;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getDeviceClassInterface() {
		return WakeUp.class;
	}

	private void initializeWakeUpCapabilities() throws IOException {
		CCWakeUp.WakeUpIntervalReportV2 wakeUpIntervalReportV2 = null;
		// A cached report is preferred over querying the device, and the cast fails with
		// ClassCastException for any other report type.
		wakeUpIntervalReportV2 = (CCWakeUp.WakeUpIntervalReportV2) ccWakeUp.getCachedWakeUpInterval();
		if (wakeUpIntervalReportV2 == null) {
			wakeUpIntervalReportV2 = (CCWakeUp.WakeUpIntervalReportV2) ccWakeUp.getWakeUpInterval();
		}
		if (wakeUpIntervalReportV2 != null) {
			// Each report value is scaled by 1000 (a min of 60 becomes 60000), and the constructor
			// takes max, min, default, step in that order.
			wakeUpIntervalCapabilities = new WakeUpIntervalCapabilities(wakeUpIntervalReportV2.max * 1000,
					wakeUpIntervalReportV2.min * 1000, wakeUpIntervalReportV2.def * 1000, 
					wakeUpIntervalReportV2.step * 1000);
		}
	}
}
