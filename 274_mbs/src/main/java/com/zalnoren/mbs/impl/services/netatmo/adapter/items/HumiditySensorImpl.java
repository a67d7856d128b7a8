/*
 * Presents a device's relative humidity as a Sensor of dimensionless percent values. getValue
 * fetches the Humidity weather field through the inherited keyed lookup and narrows it. getRange
 * returns a static percent range, and getType tags the item with the HUMIDITY kind string.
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

public class HumiditySensorImpl extends NetatmoDcoSpiImpl implements Sensor<Dimensionless> {

	/**
	 * Range provides the possible humidity values for this item.
	 */
	static final Range<Dimensionless> RANGE = new Range<Dimensionless>(new Dimensionless(new Double(0d),
			SI.PERCENT), new Dimensionless(new Double(100d), SI.PERCENT), new Dimensionless(new Double(1),
			SI.PERCENT), null);

	public HumiditySensorImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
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

		// The cast narrows the general result; a value of another class would throw
		// ClassCastException here.
		return (Dimensionless) getValue(WeatherData.WeatherDataType.Humidity);
	}

	@Override
	public String getType() {

		return NetatmoDcoType.HUMIDITY.string();
	}

}
