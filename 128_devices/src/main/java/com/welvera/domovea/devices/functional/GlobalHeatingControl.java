/*
 * Describes the contract a global heating controller exposes to the annotation-driven device
 * model. String constants name its properties, and getters and setters are bound to those names
 * through @Getter and @Setter carrying the same constants. Heating mode and load-shedding state
 * can only be read, while the zone array can be both read and written. Heating is switched on or
 * off through two operations, and nine further boolean accessors report each zone's active flag
 * one by one.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.GlobalHeatingMode;
import com.welvera.domovea.devices.objects.GlobalHeatingZone;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The interface for Global Heating Control devices.
 */
@Item
@Name("Global Heating Control")
@Version("1.0.1")
@Description("Global Heating Control interface.")
public interface GlobalHeatingControl extends CommonDeviceFunctional {
	/** Defines the property heatingMode */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("Heating Mode")
	public static final String PROPERTY_HEATING_MODE = "heatingMode";

	/** Defines the property isLoadShedding */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("Is Load Shedding")
	public static final String PROPERTY_IS_LOAD_SHEDDING = "isLoadShedding";

	/** Defines the property globalHeatingZones */
	@Property(access = "RWE")
	@Attributes({@Attribute(name = "device-domain-bean", value = "status,mode,temperature"),
			@Attribute(name = "device-config-bean", value = "name,isActive"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only-bean", value = "isActive"),
			@Attribute(name = "property-unit-bean", value = "temperature:CELSIUS")})
	@Description("Zones")
	public static final String PROPERTY_GLOBAL_HEATING_ZONES = "globalHeatingZones";

	/**
	 * Bound by the constant rather than by its Java name, so changing the string value of
	 * PROPERTY_HEATING_MODE changes which property this getter serves; no setter is declared, so
	 * the mode is only read here.
	 */
	@Getter(PROPERTY_HEATING_MODE)
	public GlobalHeatingMode getHeatingMode();

	@Getter(PROPERTY_IS_LOAD_SHEDDING)
	public Boolean getIsLoadShedding();

	@Getter(PROPERTY_GLOBAL_HEATING_ZONES)
	@Description("Gets the active status for all 9 zones")
	public GlobalHeatingZone[] getGlobalHeatingZones();

	/**
	 * Shares PROPERTY_GLOBAL_HEATING_ZONES with the getter above, which makes this the write side
	 * of the same property; it takes the whole array at once, not a single zone.
	 */
	@Setter(PROPERTY_GLOBAL_HEATING_ZONES)
	@Description("Sets the zones status")
	public void setGlobalHeatingZones(GlobalHeatingZone[] zones);

	/** Defines the operation switchOff */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Turns OFF global heating")
	public void switchOff();

	/** Defines the operation switchOn */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Turns ON global heating")
	public void switchOn();

	/**
	 * Zones are numbered 1 to 9 here, matching the nine zones named in the getter's description,
	 * although the array type itself declares no length.
	 */
	boolean isHeatingZone1Active();
	boolean isHeatingZone2Active();
	boolean isHeatingZone3Active();
	boolean isHeatingZone4Active();
	boolean isHeatingZone5Active();
	boolean isHeatingZone6Active();
	boolean isHeatingZone7Active();
	boolean isHeatingZone8Active();
	boolean isHeatingZone9Active();

}
