/*
 * Adds the two custom labels to the inherited localized property names. After the common fixes, it
 * replaces an empty label with a fixed translation key.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.DeviceInfoV1;

import java.util.List;

public class GenericDeviceDeadManInfoV2Impl extends DeviceInfoV2Impl {
	public GenericDeviceDeadManInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
		super(deviceInfoV1);
	}

	protected List<String> getLocalizedPropertyNames() {
		List<String> names = super.getLocalizedPropertyNames();
		names.add("customLabelOn");
		names.add("customLabelOff");
		return names;
	}

	protected void fixeProperties() {
		super.fixeProperties();
		fixeCustomLabels();
	}

	private void fixeCustomLabels() {
		String value = getProperty("customLabelOn");
		// Only an empty label is replaced; an absent label stays absent and a non-empty one is
		// kept.
		if (value != null && value.isEmpty()) {
			setProperty("customLabelOn", getDefaultCustomLabelOn());
		}

		value = getProperty("customLabelOff");
		if (value != null && value.isEmpty()) {
			setProperty("customLabelOff", getDefaultCustomLabelOff());
		}
	}

	private static String getDefaultCustomLabelOn() {
		return "SERVER.DEVICES.GENERICDEVICEDEADMAN.CUSTOMLABELON";
	}

	private static String getDefaultCustomLabelOff() {
		return "SERVER.DEVICES.GENERICDEVICEDEADMAN.CUSTOMLABELOFF";
	}
}
