package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;

/**
 * Represents a specific system lightweight adapter part of a Z-Wave device that runs in parallel with the
 * regular Provider
 */
@ConsumerType
public interface ZWaveSystemDeviceClassSpi extends ZWaveDeviceClassSpi {
	/**
	 * Initializes the lightweight SYSTEM device class object after its creation
	 *
	 * @param networkAccess
	 *            Object that manages the Z-Wave network (nodes/devices). It exposes some methods available only to
	 *            the device adapters responsible for managing the Z-Wave network as opposed to the general purpose
	 *            {@link com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess}. It includes
	 *            {@link ZWaveSystemNetworkAccess#removeAllDevices()}
	 * @param context
	 *            BundleContext under which this device class implementation has been loaded
	 * @throws ZWaveInsufficientInformationException
	 *             if there is no sufficient information for the lightweight device class to perform its intended Z-Wave
	 *             related jobs
	 * @throws ZWaveUnsupportedDeviceException
	 *             if the device class cannot handle the specific Z-Wave element
	 */
	void init(ZWaveSystemNetworkAccess networkAccess, BundleContext context)
			throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException;

	/**
	 * Processes the wake up of a battery based device
	 */
	void systemProcessWakeUp();

	/**
	 * Processes a node info event
	 */
	void systemProcessNIF();

	/**
	 * Sets whether the wake up / NIF event processing is still in progress
	 *
	 * @param stillProcessing
	 *            whether the processing is still in progress
	 */
	void setStillProcessingWakeUp(boolean stillProcessing);

	/**
	 * Tells in which order the wake up / NIF event is processed by this system adapter - first, ignored or last
	 *
	 * @return the rang relative to other system adapters
	 */
	WakeUpNIFProcessingRang getWakeUpProcessingRang();

	/**
	 * Sets whether a control event is in progress
	 *
	 * @param inProgress
	 *            whether a control event is in progress or not
	 */
	void setControlEventInProgress(boolean inProgress);

	/**
	 * Defines whether the wake up / NIF of this system adapter is processed first, last or ignored completely
	 */
	public enum WakeUpNIFProcessingRang {
		/** Processed before the other adapters */
		FIRST,
		/** Ignores wake up notifications and NIFs completely */
		IGNORE,
		/** Processed after the other adapters */
		LAST
	}
}
