/*
 * Publishes a Netatmo temperature reading as a Celsius sensor whose declared range depends on the
 * kind of device it belongs to. getValue reads the basic dashboard temperature entry through the
 * inherited lookup. getRange picks one of two shared constants by comparing the owning device's
 * type string. The naming, tag, class and metadata members have no behaviour.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter.items;

import com.zalnoren.mbs.impl.services.netatmo.adapter.AdapterImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoSpiImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoType;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDeviceSpiImpl;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherDevice;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemperatureSensorImpl extends NetatmoDcoSpiImpl implements Sensor<Temperature> {

	/**
	 * Declared before both ranges because static fields initialise in textual order; placed after
	 * them, both ranges would capture a null step.
	 */
	static final Temperature step = new Temperature(new Double(0.1), SI.DEGREE_CELSIUS);
	static final Range<Temperature> RANGE_IN = new Range<Temperature>(new Temperature(new Double(0), SI.DEGREE_CELSIUS), new Temperature(new Double(50), SI.DEGREE_CELSIUS), step, null);
	/**
	 * Wider span of -40 to 65 °C, which is 1050 steps of 0.1 °C, against 500 steps for the 0 to 50
	 * °C range.
	 */
	static final Range<Temperature> RANGE_OUT = new Range<Temperature>(new Temperature(new Double(-40), SI.DEGREE_CELSIUS), new Temperature(new Double(65), SI.DEGREE_CELSIUS), step, null);

	public TemperatureSensorImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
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

	public Range<Temperature> getRange() throws IOException {
		// indoor devices (the station itself and indoor modules) have the narrower range
		if(NetatmoWeatherDevice.WeatherDeviceType.INDOOR.name().equals(deviceSpi.getType()) || NetatmoWeatherDevice.WeatherDeviceType.STATION.name().equals(deviceSpi.getType())) {
			return RANGE_IN;
		}
		return RANGE_OUT;
	}

	public Temperature getValue() throws IOException {
		return (Temperature)getValue(DashboardData.BasicDataType.Temperature);
	}

	public String getType() {
		return NetatmoDcoType.TEMPERATURE.string();
	}
}
