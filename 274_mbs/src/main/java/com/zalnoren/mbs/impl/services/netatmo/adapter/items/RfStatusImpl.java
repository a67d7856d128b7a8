/*
 * Reports a Netatmo device's radio signal status as a percentage sensor. The weather readings use
 * a typed data lookup, but this value comes from the inherited getRfStatus accessor. The range is
 * built per instance rather than shared. The naming, tag, class and metadata members have no
 * behaviour.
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RfStatusImpl extends NetatmoDcoSpiImpl implements Sensor<Dimensionless> {

	/**
	 * This is an instance field, so every sensor object builds its own Range: 0 to 100 percent in
	 * whole-percent steps. It also holds the list 15, 50 and 80 percent, which Arrays.asList makes
	 * fixed-size, so add and remove calls on it throw.
	 */
	private Range<Dimensionless> range = new Range<Dimensionless>(new Dimensionless(new Integer(0), SI.PERCENT), new Dimensionless(new Integer(100), SI.PERCENT), new Dimensionless(new Integer(1), SI.PERCENT), Arrays.asList(new Dimensionless(new Integer(15), SI.PERCENT), new Dimensionless(new Integer(50), SI.PERCENT), new Dimensionless(new Integer(80), SI.PERCENT)));

	public RfStatusImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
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

	public Range<Dimensionless> getRange() throws IOException {
		// Returns the same Range object on every call for this instance, so changes made through
		// it are seen by later callers.
		return range;
	}

	public Dimensionless getValue() throws IOException {
		return getRfStatus();
	}

	public String getType() {
		return NetatmoDcoType.RF_STATUS.string();
	}

}
