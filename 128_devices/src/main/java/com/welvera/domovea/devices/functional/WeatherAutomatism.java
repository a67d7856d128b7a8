package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.WeatherAutomatismTypeEnum;
import com.welvera.domovea.devices.objects.ShadingFront;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Definition of the WeatherAutomatism state functional component.
 *
 */
@Item
@Name("Weather automatism")
@Version("1.0.3")
@Description("Weather automatism implementation.")
public interface WeatherAutomatism extends CommonDeviceFunctional {

	/**
	 * The shading fronts property name.
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-domain-bean", value = "status"),
			@Attribute(name = "device-config-bean", value = "name") })
	@Description("The shading fronts")
	public static final String PROPERTY_SHADING_FRONTS = "shadingFronts";

	/**
	 * The isPresent property name.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The presence state value")
	public static final String PROPERTY_IS_PRESENT = "isPresent";

	/**
	 * The isHeatProtection property name.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The heat protection state value")
	public static final String PROPERTY_IS_HEAT_PROTECTION = "isHeatProtection";

	/**
	 * The heatProtectionRecoveryActivated property name.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The heat protection/recovery activation value")
	public static final String PROPERTY_HEAT_PROTECTION_RECOVERY_ACTIVATED = "heatProtectionRecoveryActivated";

	/**
	 * The isHeatProtectionRecovery property name.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The heat protection/recovery state value")
	public static final String PROPERTY_IS_HEAT_PROTECTION_RECOVERY = "isHeatProtectionRecovery";

	/**
	 * The isHeatRecovery property name.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The heat recovery state value")
	public static final String PROPERTY_IS_HEAT_RECOVERY = "isHeatRecovery";

	/**
	 * The weather automatism type property name.
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true") })
	@com.zalnoren.mbs.services.fim.annotations.Enum({ @EnumConst(name = "PRESENCE", value = "0"),
			@EnumConst(name = "HEAT_PROTECTION_RECOVERY", value = "1") })
	@Description("This value represents the weather automatism type : PRESENCE or HEAT PROTECTION/RECOVERY.")
	public static final String PROPERTY_WEATHER_AUTOMATISM_TYPE = "weatherAutomatismType";

	/**
	 * Gets the shading front property. This property contains the list of shading fronts to be configured and their
	 * statuses.
	 * 
	 * @return The shading fronts expressed as an array of {@link ShadingFront} objects.
	 */
	@Getter(PROPERTY_SHADING_FRONTS)
	public ShadingFront[] getShadingFronts();

	/**
	 * Sets the shading front property and their configuration.
	 * 
	 * @param shadingFronts The array of shading fronts.
	 */
	@Setter(PROPERTY_SHADING_FRONTS)
	public void setShadingFronts(ShadingFront[] shadingFronts);

	/**
	 * Gets the isPresent property. This property expresses whether the presence mode is activated or not.
	 * 
	 * @return The isPresent property value.
	 */
	@Getter(PROPERTY_IS_PRESENT)
	public Boolean getIsPresent();

	/**
	 * Gets the isHeatProtection property. This property expresses whether the heat protection mode is activated or not.
	 *
	 * @return The isHeatProtection property value.
	 */
	@Getter(PROPERTY_IS_HEAT_PROTECTION)
	public Boolean getIsHeatProtection();

	/**
	 * Gets the heatProtectionRecoveryActivated property. This property expresses whether the heat
	 * protection/recovery mode is activated or not.
	 * 
	 * @return The heatProtectionRecoveryActivated property value.
	 */
	@Getter(PROPERTY_HEAT_PROTECTION_RECOVERY_ACTIVATED)
	public Boolean getHeatProtectionRecoveryActivated();

	/**
	 * Gets the isHeatProtectionRecovery property. This property expresses the heat protection/recovery state.
	 * 
	 * @return The isHeatProtectionRecovery property value.
	 */
	@Getter(PROPERTY_IS_HEAT_PROTECTION_RECOVERY)
	public Boolean getIsHeatProtectionRecovery();

	/**
	 * Gets the isHeatRecovery property. This property expresses whether the heat recovery mode is activated or
	 * not.
	 *
	 * @return The isHeatRecovery property value.
	 */
	@Getter(PROPERTY_IS_HEAT_RECOVERY)
	public Boolean getIsHeatRecovery();

	/**
	 * Gets the weather automatism type property.
	 * 
	 * @return The weather automatism type property expressed as an {@link WeatherAutomatismTypeEnum} object.
	 */
	@Getter(PROPERTY_WEATHER_AUTOMATISM_TYPE)
	@Description("Gets weather automatism type")
	public WeatherAutomatismTypeEnum getWeatherAutomatismType();

	/**
	 * Set the weather automatism type property.
	 * 
	 * @param weatherAutomatismType The weather automatism type property.
	 */
	@Setter(PROPERTY_WEATHER_AUTOMATISM_TYPE)
	@Description("Sets the weather automatism type")
	public void setWeatherAutomatismType(WeatherAutomatismTypeEnum weatherAutomatismType);

	/**
	 * Activates a shading front.
	 * 
	 * @param index An integer value used to express the shading front to be activated. The range used is <code>0..3</code>.
	 */
	@Operation
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "param-type-0", value = "array-index") })
	@Description("Activates the specified shading front")
	public void activateShadingFront(@Description("The shading front index to activate (0-based) [0-3].")
	@Numeric(min = "0", max = "3", step = "1") int index);

	/**
	 * Activates all shading fronts.
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Activates all shading fronts")
	public void activateAllShadingFronts();

	/**
	 * Deactivates a shading front.
	 * 
	 * @param index An integer value used to express the shading front to be deactivated. The range used is <code>0..3</code>.
	 */
	@Operation
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "param-type-0", value = "array-index") })
	@Description("Deactivates the specified shading front")
	public void deactivateShadingFront(@Description("The shading front index to deactivate (0-based) [0-3].")
	@Numeric(min = "0", max = "3", step = "1") int index);

	/**
	 * Deactivates all shading fronts.
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Deactivates all shading fronts")
	public void deactivateAllShadingFronts();

	/**
	 * Activates the presence feature.
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Activates presence feature")
	public void activatePresence();

	/**
	 * Activates the absence feature.
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Activates absence feature")
	public void activateAbsence();

	/**
	 * Activates the heat protection/recovery feature.
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Activates heat protection/recovery")
	public void activateHeatProtectionRecovery();

	/**
	 * Deactivates the heat protection/recovery feature.
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Deactivates heat protection/recovery")
	public void deactivateHeatProtectionRecovery();

	/**
	 * @return true if has the feature presence, false otherwise
	 */
	public boolean hasPresence();

	/**
	 * @return true if has the feature heat protection/recovery, false otherwise
	 */
	public boolean hasHeatProtectionRecovery();
}
