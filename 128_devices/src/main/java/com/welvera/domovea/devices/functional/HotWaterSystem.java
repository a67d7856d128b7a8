/*
 * Declares the hot water system contract: two read-only properties report whether water is being
 * heated and which mode is in force, and a single operation changes the mode.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.HotWaterModeEnum;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The interface for Hot water system devices.
 */
@Item
@Name("Hot water system")
@Version("1.0.1")
@Description("Hot water system interface.")
public interface HotWaterSystem extends CommonDeviceFunctional {
	/** Defines the property isHeating */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("True value represents that the device is heating, otherwise the device is not heating.")
	public static final String PROPERTY_IS_HEATING = "isHeating";

	/** Defines the property hotWaterMode */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("Hot water system mode can be On (forced), Off, or in Auto mode.")
	public static final String PROPERTY_HOT_WATER_MODE = "hotWaterMode";

	@Getter(PROPERTY_IS_HEATING)
	public Boolean getIsHeating();

	@Getter(PROPERTY_HOT_WATER_MODE)
	public HotWaterModeEnum getHotWaterMode();

	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Set current hot water mode.")
	public void setHotWaterMode(
			@Description("Value to switch to.") HotWaterModeEnum mode);

}
