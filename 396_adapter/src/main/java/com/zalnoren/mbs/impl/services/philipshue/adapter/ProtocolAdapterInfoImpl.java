/*
 * Describes the adapter to the device management framework: it gives the protocol name, the
 * bundle's version read once at construction, the fixed list of supported device classes, and one
 * shared property map used for every class.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.impl.services.philipshue.adapter.items.BridgeManagementImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.ColorActuatorImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.GroupManagementImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.LightAlertImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.LightEffectImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.LightManagementImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.items.SwitchImpl;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.util.Map;

import org.osgi.framework.BundleContext;

public class ProtocolAdapterInfoImpl implements ProtocolAdapterInfo {

	private String version;

	/**
	 * One entry per item class this adapter provides, each taken from that class's DC constant.
	 */
	private final static String SUPPORTED_DCS[] = { ColorActuatorImpl.DC, SwitchImpl.DC, BridgeManagementImpl.DC,
			GroupManagementImpl.DC, LightManagementImpl.DC, LightEffectImpl.DC, LightAlertImpl.DC };

	public ProtocolAdapterInfoImpl(BundleContext context) {
		version = context.getBundle().getVersion().toString();
	}

	@Override
	public String getName() {
		return ProtocolProperties.PROTOCOL_NAME;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public Map getProperties(String deviceClass) {
		// Ignores deviceClass, so every class receives the same unmodifiable map.
		return ProtocolProperties.constructDeviceProperties();
	}

	@Override
	public Map getPropertyMetaData(String propertyName) {
		// Phillips hue doesn't have specific properties
		return null;
	}

	@Override
	public String[] getDeviceClasses() {
		// Returns the field itself, so every caller shares this array.
		return SUPPORTED_DCS;
	}

	@Override
	public String[] getDeviceClassTypes(String deviceClass) {
		// Phillips hue doesn't have type specific device class objects
		return null;
	}

	@Override
	public int getOperations() {
		return 28;
	}

	@Override
	public long getMinimalPollingInterval() {
		// A zero minimum interval goes together with the zero default interval that HueDCOSpi
		// returns.
		return 0; // polling is not supported
	}

}
