/*
 * Exposes wind direction from a Netatmo device as a PlaneAngle sensor in degrees. The reading is
 * fetched through the inherited getValue lookup, keyed by the wind-angle weather-data type. The
 * range is a single class constant. The naming, tag, class and metadata members have no behaviour.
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
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WindAngleImpl extends NetatmoDcoSpiImpl implements Sensor<PlaneAngle> {

	/**
	 * Covers 0 to 360 degrees inclusive in 1-degree steps, so both ends name the same compass
	 * direction and the range holds 361 step values.
	 */
	static final Range<PlaneAngle> RANGE = new Range<PlaneAngle>(new PlaneAngle(new Double(0), SI.ANGLE_DEGREE), new PlaneAngle(new Double(360), SI.ANGLE_DEGREE), new PlaneAngle(new Double(1), SI.ANGLE_DEGREE), null);

	public WindAngleImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
		super(adapterImpl, devSpi);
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

	public Range<PlaneAngle> getRange() throws IOException {
		return RANGE;
	}

	public PlaneAngle getValue() throws IOException {
		// The cast throws ClassCastException if the wind-angle entry holds any other quantity
		// type.
		return (PlaneAngle) getValue(WeatherData.WeatherDataType.WindAngle);
	}

	public String getType() {
		return NetatmoDcoType.WIND_ANGLE.string();
	}
}
