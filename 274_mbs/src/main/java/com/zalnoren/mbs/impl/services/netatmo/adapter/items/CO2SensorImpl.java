/*
 * Presents a device's carbon dioxide reading as a Sensor of dimensionless parts-per-million
 * values. getValue fetches the CO2 field of the weather data through the inherited keyed lookup.
 * getRange returns a static range of whole ppm, and getType tags the item with the CARBON_DIOXIDE
 * kind string.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter.items;

import com.zalnoren.mbs.impl.services.netatmo.adapter.AdapterImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoSpiImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoType;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDeviceSpiImpl;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.WeatherData;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CO2SensorImpl extends NetatmoDcoSpiImpl implements Sensor<Dimensionless> {

	/**
	 * Range provides the possible carbon dioxide values for this item.
	 */
	static final Range<Dimensionless> RANGE = new Range<Dimensionless>(new Dimensionless(new Integer(0),
			SI.PARTS_PER_MILLION), new Dimensionless(new Integer(5000), SI.PARTS_PER_MILLION),
			new Dimensionless(new Integer(1), SI.PARTS_PER_MILLION), null);

	public CO2SensorImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
		super(adapter, devSpi);
	}

	public void setName(String name) {

	}

	public Set<String> getTags() {
		return null;
	}

	public void setTags(Set<String> tags) {

	}

	public List<String> getObjectClass() {
		return null;
	}

	public Map<String, ?> getAttributes() {
		return null;
	}

	public ItemMetadata getItemMetadata() {
		return null;
	}

	@Override
	public Range<Dimensionless> getRange() throws IOException {

		return RANGE;
	}

	@Override
	public Dimensionless getValue() throws IOException {

		// The key comes from WeatherData.WeatherDataType, not the dashboard set used for pressure
		// and noise. The cast narrows the general result and throws ClassCastException if another
		// class comes back.
		return (Dimensionless) getValue(WeatherData.WeatherDataType.CO2);
	}

	@Override
	public String getType() {

		return NetatmoDcoType.CARBON_DIOXIDE.string();
	}

}
