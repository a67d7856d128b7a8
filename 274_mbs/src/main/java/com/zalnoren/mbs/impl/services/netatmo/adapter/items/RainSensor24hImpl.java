/*
 * Presents a device's rainfall over twenty-four hours as a Sensor of Length in millimetres.
 * getValue fetches the sum_rain_24 weather field through the inherited keyed lookup and narrows
 * it. getRange returns a static range capped at 3600 mm, and getType tags the item with the
 * RAIN24H kind string.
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
import com.zalnoren.mbs.services.units.quantity.Length;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RainSensor24hImpl extends NetatmoDcoSpiImpl implements Sensor<Length> {

	/**
	 * Range provides the possible rain values for this item. The maximum depends on the period: 150 in 1 hour,
	 * 3600 in 24 hours.
	 */
	static final Range<Length> RANGE = new Range<Length>(new Length(new Double(0),SI.MILLI(SI.METRE)), new Length(new Double(3600.0d),SI.MILLI(SI.METRE)),
			new Length(new Double(0.1),SI.MILLI(SI.METRE)), null);

	public RainSensor24hImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
		super(adapter, devSpi);
	}

	@Override
	public String getType() {
		return NetatmoDcoType.RAIN24H.string();
	}

	@Override
	public Length getValue() throws IOException {
		// The key sum_rain_24 pairs with the RAIN24H type. A result of another class makes the
		// cast throw ClassCastException.
		return (Length) getValue(WeatherData.WeatherDataType.sum_rain_24);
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
	public Range<Length> getRange() throws IOException {

		return RANGE;
	}
}
