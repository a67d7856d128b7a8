/*
 * Reports the Wi-Fi signal status of a Netatmo device as a percentage sensor. The value comes from
 * the inherited getWiFiStatus accessor. The range is built per instance, like the radio status
 * item, but with its own list of points. The naming, tag, class and metadata members have no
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

public class WiFiStatusImpl extends NetatmoDcoSpiImpl implements Sensor<Dimensionless> {

	/**
	 * Each object holds its own Range of 0 to 100 percent in 1 percent steps. Its fixed-size list
	 * has four points, 20, 50, 70 and 90 percent, where the radio status item has three. Adding or
	 * removing entries throws.
	 */
	private Range<Dimensionless> range = new Range<Dimensionless>(new Dimensionless(new Integer(0), SI.PERCENT), new Dimensionless(new Integer(100), SI.PERCENT), new Dimensionless(new Integer(1), SI.PERCENT), Arrays.asList(new Dimensionless(new Integer(20), SI.PERCENT), new Dimensionless(new Integer(50), SI.PERCENT), new Dimensionless(new Integer(70), SI.PERCENT), new Dimensionless(new Integer(90), SI.PERCENT)));

	public WiFiStatusImpl(AdapterImpl adapterImpl, NetatmoDeviceSpiImpl devSpi) {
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
		return range;
	}

	public Dimensionless getValue() throws IOException {
		return getWiFiStatus();
	}

	public String getType() {
		return NetatmoDcoType.WIFI_STATUS.string();
	}

}
