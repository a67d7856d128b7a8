/*
 * Exposes rain intensity from a Netatmo device as a read-only Precipitation sensor. The reading
 * comes from the inherited getValue lookup, keyed by the rain weather-data type. The range is a
 * fixed class constant shared by every instance. The naming, tag, class and metadata members have
 * no behaviour.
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
import com.zalnoren.mbs.services.units.quantity.Precipitation;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RainSensorImpl extends NetatmoDcoSpiImpl implements Sensor<Precipitation> {

	/**
	 * One Range object serves all instances: 0 to 150 mm/h in steps of 0.1 mm/h, so the full span
	 * is 1500 steps, and the fourth argument is null.
	 */
	static final Range<Precipitation> RANGE = new Range<Precipitation>(new Precipitation(new Double(0), SI.MILLIMETRE_PER_HOUR), new Precipitation(new Double(150), SI.MILLIMETRE_PER_HOUR), new Precipitation(new Double(0.1), SI.MILLIMETRE_PER_HOUR), null);

	public RainSensorImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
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

	public Range<Precipitation> getRange() throws IOException {
		return RANGE;
	}

	public Precipitation getValue() throws IOException {
		// The inherited lookup returns a general object, so this cast throws ClassCastException if
		// the rain entry holds any other quantity type.
		return (Precipitation) getValue(WeatherData.WeatherDataType.Rain);
	}

	public String getType() {
		return NetatmoDcoType.RAIN.string();
	}
}
