/*
 * Presents a device's air pressure as a Sensor of Pressure. getValue asks the inherited keyed
 * lookup for the dashboard Pressure field and narrows the result. getRange hands back a fixed
 * range in millibar, and getType tags the item with the PRESSURE kind string.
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
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AirPressureImpl extends NetatmoDcoSpiImpl implements Sensor<Pressure> {

	/**
	 * Range provides the possible air pressure values for this item.
	 */
	private Range<Pressure> range = new Range<Pressure>(new Pressure(new Double(
			260d), SI.MILLI(SI.BAR)), new Pressure(

	new Double(1160d), SI.MILLI(SI.BAR)), new Pressure(new Double(0.1),
			SI.MILLI(SI.BAR)), null);

	public AirPressureImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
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
	public Range<Pressure> getRange() throws IOException {

		return range;
	}

	@Override
	public Pressure getValue() throws IOException {

		// The inherited lookup returns a general type, so the cast narrows it; a value of any
		// other class would throw ClassCastException at this call.
		return (Pressure) getValue(DashboardData.BasicDataType.Pressure);
	}

	@Override
	public String getType() {

		return NetatmoDcoType.PRESSURE.string();
	}

}
