/*
 * Presents a device's battery level as a Sensor of dimensionless percent values. getValue reads
 * the level through the inherited getBatteryLevel rather than a keyed data lookup. getRange
 * returns a shared static percent range, and getType tags the item with the BATTERY_LEVEL kind
 * string.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter.items;

import com.zalnoren.mbs.impl.services.netatmo.adapter.AdapterImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoSpiImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoType;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDeviceSpiImpl;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatteryLevelImpl extends NetatmoDcoSpiImpl implements Sensor<Dimensionless> {

	/**
	 * Range provides the possible battery level values for this item.
	 */
	static final Range<Dimensionless> RANGE = new Range<Dimensionless>(new Dimensionless(new Integer(0),
			SI.PERCENT), new Dimensionless(new Integer(100), SI.PERCENT),
			new Dimensionless(new Integer(1), SI.PERCENT), null);

	public BatteryLevelImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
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

		// No cast is needed because getBatteryLevel already yields a Dimensionless, unlike the
		// sensors that go through the keyed getValue.
		return getBatteryLevel();
	}

	@Override
	public String getType() {

		return NetatmoDcoType.BATTERY_LEVEL.string();
	}
}
