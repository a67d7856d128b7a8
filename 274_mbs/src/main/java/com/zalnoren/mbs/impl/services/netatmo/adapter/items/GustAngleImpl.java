/*
 * Presents a device's gust direction as a Sensor of PlaneAngle. getValue fetches the GustAngle
 * weather field through the inherited keyed lookup and narrows it, and getType tags the item with
 * the GUST_ANGLE kind string.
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
import com.zalnoren.mbs.services.units.quantity.PlaneAngle;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GustAngleImpl extends NetatmoDcoSpiImpl implements Sensor<PlaneAngle> {

	public GustAngleImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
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
	public Range<PlaneAngle> getRange() throws IOException {

		// Reuses the range object defined by WindAngleImpl instead of declaring its own, so gust
		// and wind angle items report the same bounds and a change there applies here too.
		return WindAngleImpl.RANGE;
	}

	@Override
	public PlaneAngle getValue() throws IOException {

		// The cast narrows the general lookup result; any other class would throw
		// ClassCastException.
		return (PlaneAngle) getValue(WeatherData.WeatherDataType.GustAngle);
	}

	@Override
	public String getType() {

		return NetatmoDcoType.GUST_ANGLE.string();
	}
}
