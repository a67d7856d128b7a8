/*
 * Wraps a discovered GATT service as the short-term experiment service. The constructor looks up
 * the configuration and results characteristics on the delegate by UUID and wraps each together
 * with this service and the provider. The two wrappers are stored in the inherited chars array,
 * configuration first and results second, and the typed getters return them by those indexes.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteConfigurationCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteResultsCharacteristicImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteResultsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This service breaks down the information for configuration
 * and information related to the short-term experiment.
 * 
 */
public class ScdSteServiceImpl extends BaseService implements ShortTermExperiment  {

	/**
	 * Constructor.
	 * @param service the {@link GattService} object
	 * @param provider the {@link GattProviderServiceImpl} object
	 */
	public ScdSteServiceImpl(GattService service, GattProviderServiceImpl provider) {
		// Stores the delegate and the assigned name before the characteristic lookups that depend
		// on the delegate.
		super (service, "Short Term Experiment Service");

		// chars stays null until both wrappers are constructed. Index 0 is configuration and index
		// 1 is results, matching the getters.
		chars = new GattCharacteristic[] {
				new SteConfigurationCharacteristicImpl(service.getCharacteristic(SteConfigurationCharacteristic.UUID),
						this, provider),
						new SteResultsCharacteristicImpl(service.getCharacteristic(SteResultsCharacteristic.UUID),
								this, provider)
		};
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment#getConfigurationCharacteristic()
	 */
	@Override
	public SteConfigurationCharacteristic getConfigurationCharacteristic() {
		// Returns the entry at index 0, the configuration wrapper.
		return (SteConfigurationCharacteristic) chars[0];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment#getResultsCharacteristic()
	 */
	@Override
	public SteResultsCharacteristic getResultsCharacteristic() {
		// Returns the entry at index 1, the results wrapper.
		return (SteResultsCharacteristic) chars[1];
	}
}
