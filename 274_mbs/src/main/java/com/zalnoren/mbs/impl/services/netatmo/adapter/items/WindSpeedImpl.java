/*
 * Exposes wind strength from a Netatmo device as a Speed sensor expressed in a derived km/h unit.
 * The unit is built once from the SI metre-per-second unit, and the shared range is stated in it.
 * getValue fetches the wind-strength entry through the inherited lookup. The naming, tag, class
 * and metadata members have no behaviour.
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
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;
import com.zalnoren.mbs.services.units.quantity.Speed;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.UnitFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WindSpeedImpl extends NetatmoDcoSpiImpl implements Sensor<Speed> {

	// km/h derived from m/s (1 m/s = 3.6 km/h)
	static final Unit<Speed> kph = new UnitFactory("SI").transform(SI.METRE_PER_SECOND, "km/h", new MultiplyOperation(new Double(3.6)));
	/**
	 * Relies on kph already being set, which static initialisation in textual order guarantees.
	 * The 160 km/h ceiling is about 44.4 m/s and is split into 1600 steps of 0.1 km/h.
	 */
	static final Range<Speed> RANGE = new Range<Speed>(new Speed(new Double(0), kph), new Speed(new Double(160), kph), new Speed(new Double(0.1), kph),	null);

	public WindSpeedImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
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

	public Range<Speed> getRange() throws IOException {
		return RANGE;
	}

	public Speed getValue() throws IOException {
		// The cast assumes the wind-strength entry is a Speed; any other type throws
		// ClassCastException.
		return (Speed) getValue(WeatherData.WeatherDataType.WindStrength);
	}

	public String getType() {
		return NetatmoDcoType.WIND_SPEED.string();
	}
}
