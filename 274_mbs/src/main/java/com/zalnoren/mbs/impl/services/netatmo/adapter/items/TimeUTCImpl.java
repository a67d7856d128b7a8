/*
 * Exposes a Netatmo device's UTC time as a sensor measured in seconds. The value comes from the
 * inherited getTimeUTC accessor, and the range is one shared constant. The naming, tag, class and
 * metadata members have no behaviour.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter.items;

import com.zalnoren.mbs.impl.services.netatmo.adapter.AdapterImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoSpiImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoType;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDeviceSpiImpl;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeUTCImpl extends NetatmoDcoSpiImpl implements Sensor<Time> {

	/**
	 * A lower bound of 0 and an upper bound of Long.MAX_VALUE seconds leave the reading
	 * effectively unbounded above, with whole-second resolution; the fourth argument is null.
	 */
	static final Range<Time> RANGE = new Range<Time>(new Time(new Long(0), SI.SECOND), new Time(new Long(Long.MAX_VALUE), SI.SECOND), new Time(new Long(1), SI.SECOND), null);

	public TimeUTCImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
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

	public Range<Time> getRange() throws IOException {
		return RANGE;
	}

	public Time getValue() throws IOException {
		// Unlike the weather readings, no typed lookup or cast is involved; the accessor already
		// yields a Time.
		return getTimeUTC();
	}

	public String getType() {
		return NetatmoDcoType.TIME_UTC.string();
	}
}
