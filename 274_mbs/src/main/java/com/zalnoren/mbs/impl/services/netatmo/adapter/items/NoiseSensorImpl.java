/*
 * Presents a device's noise level as a Sensor of dimensionless decibel values. getValue fetches
 * the Noise field through the inherited keyed lookup, from the same dashboard data set that air
 * pressure uses. getRange returns a static decibel range, and getType tags the item with the NOISE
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
import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoiseSensorImpl extends NetatmoDcoSpiImpl implements Sensor<Dimensionless> {

	/**
	 * Range provides the possible noise values for this item.
	 */
	static final Range<Dimensionless> RANGE = new Range<Dimensionless>(new Dimensionless(new Double(35),
			SI.DECI(SI.BEL)), new Dimensionless(new Double(120), SI.DECI(SI.BEL)), new Dimensionless(new Double(0.1),
			SI.DECI(SI.BEL)), null);

	public NoiseSensorImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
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

		// The cast narrows the lookup result; any other class would throw ClassCastException.
		return (Dimensionless) getValue(DashboardData.BasicDataType.Noise);
	}

	@Override
	public String getType() {

		return NetatmoDcoType.NOISE.string();
	}

}
