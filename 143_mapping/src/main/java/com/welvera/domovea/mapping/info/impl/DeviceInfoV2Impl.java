/*
 * Holds the V2 data built from a V1 device: configuration entries, a fixed KNX adapter and a
 * reference to the source V1 info, on top of the inherited item properties. After the localization
 * step, fixeProperties rewrites V1 enum names into V2 values. Subclasses extend fixeProperties and
 * call super first.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.info.DeviceInfoV2;
import com.welvera.domovea.mapping.v1.ItemLocalizationMapping;
import com.welvera.domovea.mapping.v1.enums.ReadIndicationStatusIntervalMappingV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoV2Impl extends ItemInfoV2Impl implements DeviceInfoV2 {
	private List<DeviceConfigurationBean> configuration = new ArrayList<>();
	/**
	 * Always "KNX", since the class has no setter for it.
	 */
	private String adapter = "KNX";
	DeviceInfoV1 deviceInfoV1;

	public DeviceInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
		this.deviceInfoV1 = deviceInfoV1;
	}

	public String getAdapter() {
		return this.adapter;
	}

	public List<DeviceConfigurationBean> getConfiguration() {
		return ObjectUtils.clone(this.configuration);
	}

	/**
	 * Returns true only for a property equal to "true", ignoring case; an absent property or any
	 * other value gives false.
	 */
	public boolean isExcludedOfGroupedCommands() {
		String value = getProperty("TAG_COMMAND_EXCLUSION");
		return Boolean.parseBoolean(value);
	}

	/**
	 * Subclass fixes run here, after the inherited localization step.
	 */
	void fixePropertiesWithLocalizations(List<ItemLocalizationMapping> localizations) {
		super.fixePropertiesWithLocalizations(localizations);
		fixeProperties();
	}

	/**
	 * Hook for subclasses; because they call super first, the read-indication fix always runs
	 * before their own fixes.
	 */
	protected void fixeProperties() {
		fixeReadIndicationStatusEnum();
	}

	public void addConfigurationEntry(String name, String value) {
		DeviceConfigurationUtils.addEntry(this.configuration, name, value);
	}

	private void fixeReadIndicationStatusEnum() {
		String value = getProperty("readIndicationStatusInterval");
		// An absent property is left alone; otherwise the upper-cased value must name a
		// ReadIndicationStatusIntervalMappingV1 constant, or valueOf throws
		// IllegalArgumentException.
		if (value != null) {
			ReadIndicationStatusIntervalEnum readIndicationStatusInterval = ReadIndicationStatusIntervalMappingV1
					.valueOf(value.toUpperCase()).evaluateReadIndication();
			setProperty("readIndicationStatusInterval", readIndicationStatusInterval.toString());
		}
	}
}
