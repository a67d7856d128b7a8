/*
 * Presents a device's gust speed as a Sensor of Speed. getValue fetches the GustStrength weather
 * field through the inherited keyed lookup and narrows it, and getType tags the item with the
 * GUST_STRENGTH kind string.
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
import com.zalnoren.mbs.services.units.quantity.Speed;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GustStrengthImpl extends NetatmoDcoSpiImpl implements Sensor<Speed> {

	public GustStrengthImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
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
	public Range<Speed> getRange() throws IOException {

		// Borrows WindSpeedImpl's static range, so gust and wind speed items share one bounds
		// object and editing it there changes this item's range as well.
		return WindSpeedImpl.RANGE;
	}

	@Override
	public Speed getValue() throws IOException {

		// The cast narrows the lookup result; any other class throws ClassCastException.
		return (Speed) getValue(WeatherData.WeatherDataType.GustStrength);
	}

	@Override
	public String getType() {

		return NetatmoDcoType.GUST_STRENGTH.string();

	}
}
