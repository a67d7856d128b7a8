/*
 * Wraps one child configuration node as a named property map. The constructor copies the node's
 * entries into a private HashMap subclass and then sets its flag so that later put calls fail.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.DeviceClassConfiguration;

import java.util.HashMap;
import java.util.Map;

public class DeviceClassConfigurationEntry implements DeviceClassConfiguration {
	private final String name;
	private final Map props;
	
	public DeviceClassConfigurationEntry(ConfigNode dcConfigNode) {
		this.name = dcConfigNode.getName();
		// The map starts with its flag off so copyInto can fill it. setImmutable(true) runs only
		// after the copy, and from then on put throws a RuntimeException.
		this.props = new ImmutableMap();
		ZigBeeDeviceConfigurable.copyInto(dcConfigNode.entries(), props);
		((ImmutableMap) props).setImmutable(true);
	}
	
	public String getName() {
		return this.name;
	}
	
	public Map getProperties() {
		return props;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
			
		sb.append("DeviceClassConfigurationEntry:");
		sb.append("\n");
		
		sb.append("\tName: ");
		sb.append(this.getName());
		sb.append("\n");
		
		sb.append("\tProps: ");
		sb.append(this.getProperties());
		sb.append("\n");
		
		return sb.toString();
	}
	
	/**
	 * HashMap whose put rejects any new or replacing entry once isImmutable is true.
	 */
	static class ImmutableMap extends HashMap {
		
		boolean isImmutable = false;
		
		void setImmutable(boolean isImmutable) {
			this.isImmutable = isImmutable;
		}
		
		public Object put(Object key, Object value) {
			if (!this.isImmutable)
				return super.put(key, value);
			else
				throw new RuntimeException("The map is immutable!");
		}
	}
}
